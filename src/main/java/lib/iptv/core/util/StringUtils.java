/*
 * Offers the null-or-empty check for String through TextChecks.
 */
package lib.iptv.core.util;

import lib.core.text.util.TextChecks;

public class StringUtils {

    /** True for null or "". */
    public static boolean isEmpty(String text) {
        return TextChecks.isEmpty(text);
    }
}
