/*
 * Runs one runtime permission request at a time and reports its outcome through a
 * PermissionCallback. The launcher is registered in the constructor, so an instance must be
 * created before the activity is started, as registerForActivityResult requires. requestPermission
 * stores the permission, rationale and callback, then launches. A denial that the system says
 * needs a rationale shows a PermissionDialog, and confirming the dialog launches the same request
 * again. The has... methods check current grants without asking.
 */
package com.pellania.audiotrimmer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.dialog.PermissionDialog;

public class PermissionManager {
    AppCompatActivity activity;
    /**
     * Only the latest request is tracked. Calling requestPermission again before a result arrives
     * replaces the permission and callback that the result will be reported against.
     */
    String pendingPermission = null;
    String rationaleText = null;
    PermissionCallback callback;
    ActivityResultLauncher<String> permissionLauncher;

    PermissionManager(AppCompatActivity activity) {
        this.activity = activity;
        this.permissionLauncher =
                activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                        isGranted -> onPermissionResult(activity, isGranted));
    }

    private void onPermissionResult(AppCompatActivity activity, Boolean isGranted) {
        if (isGranted) {
            if (callback != null) {
                callback.onResult(pendingPermission, true);
            }
        } else {
            // A denial the system still wants explained loops back through the rationale dialog
            // instead of reporting false. Only a denial without a rationale reaches the callback
            // with false.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, pendingPermission)) {
                showRationale();
            } else {
                if (callback != null) {
                    callback.onResult(pendingPermission, false);
                }
            }
        }
    }

    private void onRationaleConfirmed(boolean isConfirmed) {
        // Declining the rationale ends the request without calling the callback.
        if (isConfirmed) {
            permissionLauncher.launch(pendingPermission);
        }
    }

    private void showRationale() {
        final PermissionDialog diag = new PermissionDialog();
        diag.setMessage(rationaleText);
        diag.setCallback(isConfirmed -> onRationaleConfirmed(isConfirmed));
        diag.show(activity.getSupportFragmentManager(), "mPermissionExplanationDialog");
    }

    boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Any state other than PERMISSION_DENIED counts as granted. Below API 33 notifications
            // need no runtime permission, so true is returned.
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_DENIED;
        }
        return true;
    }

    boolean hasContactsPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_DENIED;
    }

    boolean hasAudioPermission() {
        String permission;
        // API 33 and up checks READ_MEDIA_AUDIO, API 29 to 32 checks READ_EXTERNAL_STORAGE, and
        // older versions check WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_AUDIO;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        return ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_DENIED;
    }

    boolean hasWriteContactsPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_DENIED;
    }

    void requestPermission(String permissionToRequest, String rationale, PermissionCallback callback) {
        this.pendingPermission = permissionToRequest;
        this.rationaleText = rationale;
        this.callback = callback;
        permissionLauncher.launch(permissionToRequest);
    }
}
