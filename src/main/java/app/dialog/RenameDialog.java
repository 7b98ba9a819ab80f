/*
 * Asks for a name, with defaults of confirm label "Ok", extension "m4a" and an empty name, all of
 * which the setters can replace before the view is created. Each edit of the text field is copied
 * into the name field. Confirming with an empty name shows an error. Otherwise the dialog closes
 * and passes the name and extension to the listener. Any other button only closes the dialog.
 */
package app.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.audiotrimmer.R;

public class RenameDialog extends AppCompatDialogFragment {

    private String name, extension, confirmLabel;
    private RenameListener listener;

    public RenameDialog() {
        this.confirmLabel = "Ok";
        this.extension = "m4a";
        this.name = "";
        this.listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_rename_audio, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText audioName = view.findViewById(R.id.audio_name);
        // The watcher is added before the setText below, so the prefilled name also passes through
        // onTextChanged and the field and name stay equal.
        audioName.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                name = s.toString();
            }
        });

        View.OnClickListener onClick = v -> {
            if(v.getId() == R.id.rename_audio) {
                // Only a zero-length name is rejected, and the dialog stays open. A name of spaces
                // passes.
                if(name.isEmpty()) {
                    audioName.setError(getString(R.string.empty_name));
                } else {
                    // Dismissal comes before the listener call. The listener is called without a
                    // null check, so setListener must run before the user can confirm.
                    dismiss();
                    listener.onRenameConfirmed(name, extension);
                }
            } else {
                dismiss();
            }
        };

        view.findViewById(R.id.cancel_renaming).setOnClickListener(onClick);
        view.findViewById(R.id.rename_audio).setOnClickListener(onClick);

        Button confirmButton = view.findViewById(R.id.rename_audio);
        confirmButton.setText(this.confirmLabel);

        audioName.setText(this.name);

        // Focus goes to the container view rather than to the EditText itself.
        view.findViewById(R.id.video_name_cont).requestFocus();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExtension(String extension) {
        // A null or empty extension is ignored, and the previous value (initially "m4a") is kept.
        if(extension != null && !extension.isEmpty()) {
            this.extension = extension;
        }
    }

    public void setConfirmLabel(String confirmLabel) {
        this.confirmLabel = confirmLabel;
    }

    public void setListener(RenameListener listener) {
        this.listener = listener;
    }

    public interface RenameListener {
        void onRenameConfirmed(String name, String extension);
    }


}
