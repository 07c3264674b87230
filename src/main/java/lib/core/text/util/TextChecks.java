package lib.core.text.util;

public class TextChecks {

    /** True for null or "". */
    public static boolean isEmpty(CharSequence text) {
        // Whitespace counts as text, so " " is not empty.
        return text == null || text.length() == 0;
    }
}
