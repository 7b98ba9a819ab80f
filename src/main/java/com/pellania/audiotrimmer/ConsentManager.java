/*
 * Asks the User Messaging Platform for a consent information update as soon as it is constructed,
 * and, once the update succeeds and a form is available, loads the consent form. A loaded form is
 * shown only while the consent status is REQUIRED. Each dismissal loads the form again, so the
 * form keeps coming back until the status changes. Errors from both the update and the loading are
 * dropped without any action.
 */
package com.pellania.audiotrimmer;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

class ConsentManager {
    ConsentInformation consentInformation;
    ConsentForm consentForm;

    ConsentManager(MainActivity activity) {
        requestConsentInfo(activity);
    }

    private void requestConsentInfo(MainActivity activity) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // The success callback is the only way into showFormIfRequired, so nothing is loaded when
        // the update fails.
        consentInformation.requestConsentInfoUpdate(activity, params, () -> this.showFormIfRequired(activity), ConsentManager::ignoreUpdateError);
    }

    private void showFormIfRequired(MainActivity activity) {
        if (consentInformation.isConsentFormAvailable()) {
            loadForm(activity);
        }
    }

    private static void ignoreUpdateError(FormError error) {/*Empty*/}

    private void onFormDismissed(MainActivity activity, FormError consentError) {
        // The returned status is discarded; the REQUIRED check happens again in onFormLoaded after
        // the reload.
        consentInformation.getConsentStatus();
        // Reloading after every dismissal gives the loop its end: onFormLoaded shows the new form
        // again only if the status is still REQUIRED.
        loadForm(activity);
    }

    private void onFormLoaded(MainActivity activity, ConsentForm loadedForm) {
        // The last loaded form is kept even when it is not shown.
        consentForm = loadedForm;
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            loadedForm.show(activity, error -> onFormDismissed(activity, error));
        }
    }

    private static void ignoreLoadError(FormError error) {/*Empty*/}

    private void loadForm(MainActivity activity) {
        UserMessagingPlatform.loadConsentForm(activity, loadedForm -> onFormLoaded(activity, loadedForm), ConsentManager::ignoreLoadError);
    }
}
