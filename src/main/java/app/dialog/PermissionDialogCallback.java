/*
 * Receives the answer from PermissionDialog: true on grant, false on cancel or dismissal.
 */
package app.dialog;

public interface PermissionDialogCallback {

    void onResult(boolean granted);

}
