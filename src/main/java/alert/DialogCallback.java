package alert;

/** Outcome of an AlertDialogFragment: a button was pressed, then the dialog went away. */
public interface DialogCallback {
    void onNegative();

    void onPositive();

    void onDismiss();
}
