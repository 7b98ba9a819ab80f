/*
 * Runs the screen that starts a background service to create an audio file and shows its progress.
 * When the file is done, the screen offers play and share, and, depending on the audio type,
 * setting the file as the default ringtone or notification or assigning it to a contact.
 * onViewCreated has two paths. It either restores a finished result from stored preferences, or it
 * hides the option buttons and calls startCreation. startCreation packs the static AudioSettings
 * values into a list for the service and registers a progress listener with the activity. That
 * listener's callbacks update the progress bar, switch to the completed panel, report a failure,
 * or navigate back.
 */
package com.pellania.audiotrimmer;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import app.dialog.ContactRingtoneDialog;
import alert.DialogCallback;
import model.AudioSettings;

/**
 * Overrides the onCancelRequested and onResumeUi hooks of BaseFragment, so the activity can
 * forward back or cancel requests and menu refreshes here.
 */
public class AudioCreationFragment extends BaseFragment {
    /**
     * Assigned from getActivity in onViewCreated, so every method that uses it assumes the view
     * has already been created.
     */
    private EditorActivity editor;

    /**
     * Set in onViewCreated; showCreatedAudio, updateOptionButtons and the default-sound setters
     * look up their buttons through it.
     */
    private View rootView = null;
    private ProgressBar progressBar;
    private TextView percentText;

    /**
     * Null until showCreatedAudio runs; play, share, the contact dialog and both default-sound
     * setters all use it.
     */
    private Uri audioUri;
    /**
     * Becomes true only in onCreationContinue and is never reset for the rest of this fragment's
     * life.
     */
    private boolean audioSaved = false;

    /**
     * Pauses the service before the confirmation opens, and each of the three dialog outcomes
     * resumes it, so closing the dialog in any way lets the service go on.
     */
    private void showCancelDialog() {
        AudioCreatorService.pause();
        editor.showConfirmDialog("", getString(R.string.cancel_audio_creation), getString(R.string.yes), getString(R.string.no), true, new DialogCallback() {
            @Override
            public void onNegative() {
                AudioCreatorService.resume();
            }

            @Override
            public void onPositive() {
                // Resumes before asking the service to stop, so the stop request is made while the
                // service is running and not paused.
                AudioCreatorService.resume();
                AudioCreatorService.stopConversion();
            }

            @Override
            public void onDismiss() {
                AudioCreatorService.resume();
            }
        });
    }

    /**
     * Last step of the contacts permission chain. If granted, the contact dialog opens. If denied,
     * the activity shows the rationale dialog with a hint to grant the permission.
     */
    private void onWriteContactsPermissionResult(String permission, boolean allowed) {
        if(allowed) {
            openContactsFragment();
        } else {
            ((EditorActivity)requireActivity()).showPermissionDialog(getString(R.string.contact_rationale_permission), getString(R.string.tap_contacts_permission));
        }
    }

    /**
     * Runs as the ad callback that the Continue button sets, after any ad logic in the activity
     * has finished.
     */
    private void onCreationContinue() {
        editor.hideLoadingScreen();
        // Clearing created_audio_uri stops onViewCreated from restoring the completed panel. audioSaved makes
        // onResume pop back.
        audioSaved = true;
        AudioFileUtils.setStringPref(editor, "created_audio_uri", null);
        // If an interstitial is shown, going back is left to onResume, which sees audioSaved.
        // Otherwise it happens here: back to getBackFragment while the editor still has audio
        // sources, or a restart of the main activity when the list is empty.
        if(!editor.showInterstitialIfReady()) {
            if(editor.audioSources.size() > 0) editor.popBackStackTo(getBackFragment());
            else editor.restartMainActivity();
        }
    }

    /**
     * One listener serves the five buttons wired in onViewCreated and dispatches on the view id.
     * Both play buttons look up and play the same created track.
     */
    private void onButtonClick(View view) {
        int id = view.getId();
        if(id == R.id.but_play_audio_2 || id == R.id.but_play_audio) {
            AudioFileInfo audio = editor.getTrackFromUri(audioUri);
            editor.playTrack(audio, true);
        } else if(id == R.id.but_share_audio) {
            AudioFileInfo audio = editor.getTrackFromUri(audioUri);
            editor.shareTrack(audio);
        } else if(id == R.id.but_continue) {
            // Continue does not leave at once: it shows the loading screen and defers the exit to
            // onCreationContinue through the activity's ad callback.
            editor.showLoading();
            editor.setAdCallback(this::onCreationContinue);
        } else if(id == R.id.cancel_creation) {
            showCancelDialog();
        }
    }

    /**
     * Needs permission to write system settings. Without it, this tap only issues the request and
     * the confirmation dialog is not shown.
     */
    private void onSetNotificationClick(View v) {
        if(editor.canWriteSettings()) askSetNotification();
        else editor.requestWriteSettings();
    }

    private void onSetRingtoneClick(View v) {
        if(editor.canWriteSettings()) askSetRingtone();
        else editor.requestWriteSettings();
    }

    /**
     * First step of the chain: once READ_CONTACTS is granted, the write permission is checked
     * next.
     */
    private void onReadContactsPermissionResult(PermissionManager mgr, String perm, boolean allowed) {
        if(allowed) {
            openContactsIfPermitted(mgr);
        } else {
            ((EditorActivity)requireActivity()).showPermissionDialog(
                    getString(R.string.contact_rationale_permission),
                    getString(R.string.tap_contacts_permission));
        }
    }

    /**
     * Contact assignment needs two permissions in turn, READ_CONTACTS here and then WRITE_CONTACTS
     * in openContactsIfPermitted, before the dialog opens. A denial at either step shows the same
     * rationale dialog.
     */
    private void onAssignContactClick(View v) {
        PermissionManager mgr = ((EditorActivity)requireActivity()).permissionHelper;
        if(!mgr.hasContactsPermission()) {
            mgr.requestPermission(
                    android.Manifest.permission.READ_CONTACTS,
                    getString(R.string.contact_rationale_permission),
                    (perm, allowed) -> onReadContactsPermissionResult(mgr, perm, allowed)
            );
        } else {
            openContactsIfPermitted(mgr);
        }
    }

    /**
     * Called from the confirm dialog, and checks the settings permission again at that point
     * before writing the default.
     */
    private void setAsNotification() {
        if(editor.canWriteSettings()) {
            setDefaultNotification();
        } else {
            editor.requestWriteSettings();
        }
    }

    private void setAsRingtone() {
        if(editor.canWriteSettings()) {
            setDefaultRingtone();
        } else {
            editor.requestWriteSettings();
        }
    }

    /**
     * Runs on the thread started by startCreation. From API 26 on, the service must be started as
     * a foreground service.
     */
    private void startCreatorService(ArrayList<String> audioParams) {
        try {
            Intent serviceIntent = new Intent(editor, AudioCreatorService.class);
            serviceIntent.putExtra("audioParams", audioParams);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) editor.startForegroundService(serviceIntent);
            else editor.startService(serviceIntent);
        } catch (Exception e) {
            // If starting with the parameter list throws, a second start is tried with an intent
            // that carries no extras.
            Intent serviceIntent = new Intent(editor, AudioCreatorService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) editor.startForegroundService(serviceIntent);
            else editor.startService(serviceIntent);
        }
        // Sets the rendering flag, which onCancelRequested checks before it offers to cancel.
        EditorActivity.setRendering(editor, true);
    }

    /**
     * Writes the system default notification sound with RingtoneManager, which is why both callers
     * check canWriteSettings first. The button is then hidden.
     */
    private void setDefaultNotification() {
        RingtoneManager.setActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_NOTIFICATION, audioUri);
        AudioFileUtils.showToastRes(editor, R.string.default_notification_success_message, false);
        rootView.findViewById(R.id.set_default_notification).setVisibility(View.GONE);
    }

    private void setDefaultRingtone() {
        RingtoneManager.setActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_RINGTONE, audioUri);
        AudioFileUtils.showToastRes(editor, R.string.default_ringtone_success_message, false);
        rootView.findViewById(R.id.set_default_ringtone).setVisibility(View.GONE);
    }

    /**
     * Hides all four option views, then shows some of them according to audioType. Type 2 shows
     * the notification button. Type 3 shows the ringtone and contact buttons. Any other value,
     * such as 0, leaves the whole options panel hidden. Click listeners are attached whatever the
     * visibility.
     */
    private void updateOptionButtons() {
        Button defaultRingtone = rootView.findViewById(R.id.set_default_ringtone);
        Button defaultNotification = rootView.findViewById(R.id.set_default_notification);
        Button assignToContact = rootView.findViewById(R.id.assign_to_contact);
        LinearLayout additionalOptions = rootView.findViewById(R.id.additional_options);

        defaultRingtone.setVisibility(View.GONE);
        defaultNotification.setVisibility(View.GONE);
        assignToContact.setVisibility(View.GONE);
        additionalOptions.setVisibility(View.GONE);

        switch (AudioSettings.audioType) {
            case 2:
                additionalOptions.setVisibility(View.VISIBLE);
                defaultNotification.setVisibility(View.VISIBLE);
                break;
            case 3:
                additionalOptions.setVisibility(View.VISIBLE);
                assignToContact.setVisibility(View.VISIBLE);
                defaultRingtone.setVisibility(View.VISIBLE);
                break;
        }

        defaultNotification.setOnClickListener(this::onSetNotificationClick);
        defaultRingtone.setOnClickListener(this::onSetRingtoneClick);
        assignToContact.setOnClickListener(this::onAssignContactClick);
    }

    /**
     * Only registers the progress listener; the service itself is started in startCreatorService.
     * Every outcome ends with unregisterProgressReceiver.
     */
    private void registerProgressListener() {
        editor.registerProgressReceiver(new EditorActivity.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressBar.setProgress(progress);
                // Progress 42 is shown as "42%". Locale.US keeps the digits ASCII whatever the
                // device locale.
                percentText.setText(String.format(Locale.US, "%d%%", progress));
            }

            @Override
            public void onFailed() {
                editor.showGenericError();
                editor.unregisterProgressReceiver();
            }

            @Override
            public void onCancelled() {
                editor.unregisterProgressReceiver();
                // A cancelled conversion leaves this screen and returns to the fragment given by
                // getBackFragment.
                editor.popBackStackTo(getBackFragment());
            }

            @Override
            public void onAudioCreated(Uri audioUri) {
                // A null URI counts as a finished creation with no file to show, so the activity
                // switches to its MY_AUDIOS screen instead of the completed panel.
                if(audioUri != null) {
                    showCreatedAudio(audioUri);
                } else {
                    editor.showScreen("MY_AUDIOS", "EDITION");
                }
                editor.unregisterProgressReceiver();
            }
        });
    }

    private void askSetNotification() {
        editor.confirmDialog(null, getString(R.string.set_default_notification), this::setAsNotification);
    }

    private void askSetRingtone() {
        editor.confirmDialog(null, getString(R.string.set_default_ringtone), this::setAsRingtone);
    }

    /**
     * Parameter order is positional: path, title, MIME type, type as a string, artist. The
     * listener is registered right away, while the service starts on a new thread.
     */
    private void startCreation() {
        ArrayList<String> audioParams = new ArrayList<>();
        audioParams.add(AudioSettings.outputPath);
        audioParams.add(AudioSettings.title);
        audioParams.add(AudioSettings.mimeType);
        // The type goes to the service as a decimal string, so type 3 is sent as "3".
        audioParams.add(String.valueOf(AudioSettings.audioType));
        audioParams.add(AudioSettings.artist);
        new Thread(() -> startCreatorService(audioParams)).start();
        registerProgressListener();
    }

    /*
     * Update ui after audio creation
     * */
    private void showCreatedAudio(Uri fileUri) {
        audioUri = fileUri;
        // Persisting the URI, title and type lets onViewCreated restore this panel if the fragment is
        // recreated before Continue.
        AudioFileUtils.setStringPref(editor, "created_audio_uri", audioUri.toString());
        AudioFileUtils.setStringPref(editor, "created_audio_title", AudioSettings.title);
        AudioFileUtils.setCreatedAudioType(editor, AudioSettings.audioType);
        // Swaps the progress panel for the result panel. Both live in the same inflated layout.
        rootView.findViewById(R.id.creating_panel).setVisibility(View.GONE);
        rootView.findViewById(R.id.completed_panel).setVisibility(View.VISIBLE);
        // If no track matches the URI, the extension label and the play button background keep
        // their layout defaults.
        AudioFileInfo track = editor.getTrackFromUri(audioUri);
        if(track != null) {
            String extension = AudioFileUtils.getExtension(track.filePath);
            ((TextView)rootView.findViewById(R.id.extension)).setText(extension);
            // A substring test, so an extension of "mp3" gets the mp3 background and any other
            // extension keeps the default.
            if(extension.contains("mp3")) {
                rootView.findViewById(R.id.but_play_audio).setBackgroundResource(R.drawable.selector_mp3_bg);
            }
        }
        // On the restore path, audioType has already been read back from preferences in
        // onViewCreated, so the buttons match the stored file and not a new setting.
        updateOptionButtons();
    }

    /*
     * Check WRITE_CONTACTS then open the contacts dialog
     * */
    private void openContactsIfPermitted(PermissionManager mgr) {
        if(!mgr.hasWriteContactsPermission()) {
            mgr.requestPermission(
                    android.Manifest.permission.WRITE_CONTACTS,
                    getString(R.string.contact_rationale_permission),
                    this::onWriteContactsPermissionResult
            );
        } else {
            openContactsFragment();
        }
    }

    /**
     * Passes the created file's URI to the dialog, which is shown under the tag
     * "contactsFragment".
     */
    private void openContactsFragment() {
        ContactRingtoneDialog dialog = new ContactRingtoneDialog();
        dialog.setRingtoneUri(audioUri);
        dialog.show(editor.getSupportFragmentManager(), "contactsFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, which the fragment manager adds itself.
        return inflater.inflate(R.layout.fr_creating_audio, container, false);
    }

    /**
     * Refreshes the options menu, hides its items through onResumeUi, and registers this fragment
     * as the activity's current trackListFragment.
     */
    public void attachToActivity() {
        editor.invalidateOptionsMenu();
        onResumeUi();
        editor.trackListFragment = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Static flag on the service class that marks the screen as not in the foreground while
        // the fragment is paused.
        AudioCreatorService.activityVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set back to visible on resume, and any pending notification from the activity is
        // cleared.
        AudioCreatorService.activityVisible = true;
        editor.cancelNotification();
        // After Continue has run, returning to this fragment, for example after an interstitial
        // closes, leaves at once instead of showing the result again.
        if(audioSaved) {
            editor.popBackStackTo(getBackFragment());
        } else {
            editor.reloadAdIfStale();
        }
    }

    @Override
    public void onCancelRequested() {
        // Cancel requests are ignored unless rendering is in progress, so a finished result cannot
        // be cancelled.
        if(EditorActivity.isRendering(editor)) showCancelDialog();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // editor must be set before attachToActivity, which uses it.
        editor = (EditorActivity)getActivity();
        rootView = view;
        attachToActivity();

        progressBar = view.findViewById(R.id.bar);
        percentText = view.findViewById(R.id.left_text);
        progressBar.setMax(100);

        View.OnClickListener buttonClick = this::onButtonClick;
        view.findViewById(R.id.but_play_audio).setOnClickListener(buttonClick);
        view.findViewById(R.id.but_play_audio_2).setOnClickListener(buttonClick);
        view.findViewById(R.id.but_share_audio).setOnClickListener(buttonClick);
        view.findViewById(R.id.cancel_creation).setOnClickListener(buttonClick);
        view.findViewById(R.id.but_continue).setOnClickListener(buttonClick);

        editor.trackListFragment = this;
        editor.setTitle(AudioSettings.title);
        // A stored URI means a finished file whose result panel was not yet left with Continue, so
        // it is shown again and no new creation starts.
        String createdAudio = AudioFileUtils.getStringPref(editor, "created_audio_uri", null);
        if(createdAudio != null) {
            AudioSettings.title = AudioFileUtils.getStringPref(editor, "created_audio_title", "");
            // A missing stored type reads as 0, which shows none of the option buttons.
            AudioSettings.audioType = AudioFileUtils.getIntPref(editor, "created_audio_type", 0);
            editor.setTitle(AudioSettings.title);
            showCreatedAudio(Uri.parse(createdAudio));
        } else {
            view.findViewById(R.id.set_default_ringtone).setVisibility(View.GONE);
            view.findViewById(R.id.set_default_notification).setVisibility(View.GONE);
            view.findViewById(R.id.assign_to_contact).setVisibility(View.GONE);
            view.findViewById(R.id.additional_options).setVisibility(View.GONE);
            // While creating, the options are INVISIBLE rather than GONE, so they keep their
            // space. For type 3, the panel, contact and ringtone buttons take up room but are not
            // drawn until updateOptionButtons makes them VISIBLE.
            switch (AudioSettings.audioType) {
                case 2:
                    view.findViewById(R.id.additional_options).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.set_default_notification).setVisibility(View.INVISIBLE);
                    break;

                case 3:
                    view.findViewById(R.id.additional_options).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.assign_to_contact).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.set_default_ringtone).setVisibility(View.INVISIBLE);
                    break;
            }
            // Only the fresh path starts a conversion. The restore path never calls startCreation.
            startCreation();
        }
    }

    @Override
    public void onResumeUi() {
        // The menu items can be hidden only once optionsMenu exists.
        if(editor.optionsMenu != null) {
            editor.optionsMenu.findItem(R.id.action_search).setVisible(false);
            editor.optionsMenu.findItem(R.id.action_filter_list).setVisible(false);
            editor.optionsMenu.findItem(R.id.action_privacy).setVisible(false);
            editor.optionsMenu.findItem(R.id.action_back).setVisible(false);
            editor.optionsMenu.findItem(R.id.action_help).setVisible(false);
            editor.optionsMenu.findItem(R.id.action_my_cuts).setVisible(false);
        }
    }
}
