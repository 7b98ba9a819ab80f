package com.pellania.audiotrimmer;

/**
 * Outcome of one permission request. forPath carries the requested permission name.
 */
interface PermissionCallback {
    void onResult(String forPath, boolean isGranted);
}
