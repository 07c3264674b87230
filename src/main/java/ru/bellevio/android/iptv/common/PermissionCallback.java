package ru.bellevio.android.iptv.common;

/**
 * What a permission request is for; each kind has its own request codes, so several requests can
 * share one host.
 */
public enum PermissionCallback {
    /**
     * Base codes must differ from each other and from every settings code (base + 100), or results
     * would be taken for the wrong request.
     */
    Files(41),
    Icons(42);

    private final int requestCode;

    PermissionCallback(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * The code of the system permission dialog.
     */
    public int getRequestCode() {
        return requestCode;
    }

    /**
     * The code of the trip to the app's system settings page.
     */
    public int getSettingsRequestCode() {
        // Files 41 gives 141, Icons 42 gives 142.
        return requestCode + 100;
    }
}
