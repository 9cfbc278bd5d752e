/*
 * Holds one queued permission request and the callback waiting for its result.
 */
package app.storage;

class PendingPermissionRequest {
    String[] permissions;
    PermissionCallback callback;

    PendingPermissionRequest(String[] permissions, PermissionCallback callback) {
        this.permissions = permissions;
        this.callback = callback;
    }
}
