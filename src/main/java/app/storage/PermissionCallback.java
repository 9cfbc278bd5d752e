/*
 * Receives the permissions asked for and their matching grant results.
 */
package app.storage;

public interface PermissionCallback {
    void onPermissionResult(String[] permissions, int[] grantResults);
}
