/*
 * Builds the confirm dialog only when the fragment creates it, so every setter must run before the
 * dialog is shown. Button presses go to the callback, and every dismissal, whether from a button
 * or another way, then reaches onDismiss.
 */
package alert;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * A confirm dialog: title, message and up to two buttons. An empty title or button text leaves it
 * out. The callback hears the pressed button, then onDismiss.
 */
public class AlertDialogFragment extends AppCompatDialogFragment {
    private String title, message, positiveText, negativeText;
    private DialogCallback callback;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveText(String text) {
        positiveText = text;
    }

    public void setNegativeText(String text) {
        negativeText = text;
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setMessage runs unconditionally, unlike the title and the two buttons, which are added
        // only when their text is non-empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setMessage(message);
        if (!TextUtils.isEmpty(title)) builder.setTitle(title);
        if (!TextUtils.isEmpty(positiveText)) builder.setPositiveButton(positiveText, (d, w) -> {
            // A null callback is allowed, and the button then only closes the dialog.
            if (callback != null) callback.onPositive();
        });
        if (!TextUtils.isEmpty(negativeText)) builder.setNegativeButton(negativeText, (d, w) -> {
            if (callback != null) callback.onNegative();
        });
        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after super has handled the dismissal, so after a button press it follows
        // onPositive or onNegative.
        if (callback != null) callback.onDismiss();
    }
}
