/*
 * Shows the screen that asks for audio access before sounds can be listed. On view creation it
 * registers itself as the host EditorActivity's trackListFragment and sets the title. The
 * show_sounds button asks AudioFileUtils for the missing audio permission. It then either restarts
 * the app at once or requests the permission through the activity's PermissionManager, restarting
 * only if it is granted. The host must be an EditorActivity that is also a MyBaseActivity, because
 * both casts assume it.
 */
package com.pellania.audiotrimmer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class OpenAudioFragment extends BaseFragment {

    /**
     * A denial leaves the screen as it is.
     */
    private static void restartIfGranted(EditorActivity editorActivity, String permission, boolean granted) {
        if (granted) {
            editorActivity.restartApp();
        }
    }

    private void onShowSoundsClicked(EditorActivity editorActivity, View view) {
        PermissionManager permissionManager = ((MyBaseActivity) requireActivity()).permissionHelper;
        String permissionToRequest = AudioFileUtils.getMissingAudioPermission(getContext());
        // An empty result skips the request and restarts straight away.
        if (permissionToRequest.isEmpty()) {
            editorActivity.restartApp();
            return;
        }
        String rationale = AudioFileUtils.getStorageRationale(requireActivity());
        permissionManager.requestPermission(permissionToRequest, rationale,
                (permission, granted) -> restartIfGranted(editorActivity, permission, granted));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fr_open_audio, viewGroup, false);
    }

    @Override
    public void onCancelRequested() {
        // Cancelling from this screen closes the whole activity.
        getActivity().finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EditorActivity editorActivity = (EditorActivity) getActivity();
        attachToActivity();
        final View.OnClickListener listener = clicked -> onShowSoundsClicked(editorActivity, clicked);
        view.findViewById(R.id.show_sounds).setOnClickListener(listener);
    }

    public void attachToActivity() {
        EditorActivity editorActivity = (EditorActivity) getActivity();
        editorActivity.trackListFragment = this;
        editorActivity.setTitle(R.string.choose_song);
    }
}
