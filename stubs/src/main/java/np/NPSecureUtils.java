/*
 * Stand-in for outside protection code that the activities call first thing in onCreate. Nothing
 * in its callers says what it does, so it only lets them run: it checks nothing and changes nothing.
 */
package np;

import android.app.Activity;

public final class NPSecureUtils {

    private NPSecureUtils() {
    }

    public static void s(Activity activity) {
    }
}
