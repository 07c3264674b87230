package ru.bellevio.android.iptv.common.util;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.ConfigExportCompatFragment;

/**
 * Below API 30: files come from any app that offers content, and the configuration is exported
 * to a folder path under storage permission; the rest works as with scoped storage.
 */
public class LegacyStorageHandler extends ScopedStorageHandler {

    @Override
    protected Intent createPickIntent(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(requestCode == 104 ? "image/*" : "*/*");
        return intent;
    }

    @Override
    public Fragment createFragment() {
        return new ConfigExportCompatFragment();
    }
}
