package com.pellania.audiotrimmer;

/**
 * Outcome of one permission request.
 */
interface PermissionCallback {
    void onResult(String permission, boolean isGranted);
}
