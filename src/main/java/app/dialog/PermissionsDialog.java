/*
 * Shows a permission prompt whose title and message are set through setters before the dialog is
 * displayed. onViewCreated copies those fields into the layout once and wires two buttons. Cancel
 * only closes the dialog. The settings button reports true to the registered
 * PermissionDialogCallback and then closes.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.audiotrimmer.R;

public class PermissionsDialog extends AppCompatDialogFragment {

    View rootView;
    String title;
    String message;
    PermissionDialogCallback callback;

    /**
     * Title and message start empty, so the text views show nothing unless the setters run before
     * the view is created.
     */
    public PermissionsDialog() {
        this.title = "";
        this.message = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_settings_permissions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        TextView title = rootView.findViewById(R.id.tv_title);
        TextView message = rootView.findViewById(R.id.tv_third_point);
        View cancel = rootView.findViewById(R.id.btn_cancel);
        View settings = rootView.findViewById(R.id.btn_go_to_settings);
        // The fields are read only here, so setTitle or setMessage called after the view exists do
        // not change the shown text.
        title.setText(this.title);
        message.setText(this.message);
        cancel.setOnClickListener(this::onCancelClicked);
        settings.setOnClickListener(this::onSettingsClicked);
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    /**
     * With no callback set, this click does nothing and the dialog stays open. Otherwise the
     * callback receives true before the dialog is dismissed.
     */
    private void onSettingsClicked(View v) {
        if(callback != null) {
            callback.onResult(true);
            dismiss();
        }
    }

    public void setCallback(PermissionDialogCallback callback) {
        this.callback = callback;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
