package ru.bellevio.android.iptv.common.util;

import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.ConfigExportCompatFragment;

/**
 * Below API 30: the configuration is exported to a folder path under storage permission; files
 * are picked as with scoped storage, through the document picker, whose read permission
 * onActivityResult persists.
 */
public class LegacyStorageHandler extends ScopedStorageHandler {

    @Override
    public Fragment createFragment() {
        // Only the export fragment is replaced; everything else comes from ScopedStorageHandler.
        return new ConfigExportCompatFragment();
    }
}
