/*
 * Shows an explanation message with cancel and grant buttons and reports the user's choice through
 * PermissionDialogCallback. Grant sets granted before closing, so onDismiss stays silent. Any
 * other dismissal, such as back or a touch outside, reports false from onDismiss. setMessage and
 * setCallback must be called before the view is created, and neither is saved across recreation.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.audiotrimmer.R;

public class PermissionDialog extends AppCompatDialogFragment {

    boolean granted = false;
    String message = "";
    PermissionDialogCallback callback;
    View rootView;

    private void onCancelClicked(View view) {
        if (callback != null) {
            callback.onResult(false);
            // Told once: onDismiss, which follows, must not report false again.
            callback = null;
        }
        dismiss();
    }

    /**
     * With no callback set, the grant button does nothing and the dialog stays open.
     */
    private void onGrantClicked(View view) {
        if(callback != null){
            granted = true;
            callback.onResult(true);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.diag_permission_explanation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        // Get other views and set listeners
        Button cancelPermission = view.findViewById(R.id.btn_cancel);
        Button grantPermission = view.findViewById(R.id.btn_grant);

        TextView body = view.findViewById(R.id.tv_body);
        // The message is read only here, so a setMessage call after this point does not change the
        // shown text.
        body.setText(message);

        cancelPermission.setOnClickListener(
            v -> onCancelClicked(v));
        grantPermission.setOnClickListener(
            v -> onGrantClicked(v));
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // Notify user about the cancel
        if (!granted && callback != null) {
            callback.onResult(false);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCallback(PermissionDialogCallback callback) {
        this.callback = callback;
    }

}
