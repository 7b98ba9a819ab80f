// Stand-in for Google's User Messaging Platform SDK, com.google.android.ump.ConsentForm (the
// stand-in never loads one).
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    void show(Activity activity, OnConsentFormDismissedListener listener);
}
