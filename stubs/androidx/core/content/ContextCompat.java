// Stand-in for androidx.core's ContextCompat, which the registry here does not serve:
// only the call the app makes, handed on to the framework's own permission check.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
