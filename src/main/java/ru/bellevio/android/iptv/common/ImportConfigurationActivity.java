/*
 * Single-pane activity that sets the import title and hosts a new ConfigImportFragment as its
 * pane.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import free.shams.tv.R;

/**
 * Activity for importing application configuration.
 */
public class ImportConfigurationActivity extends BaseSinglePaneActivity {

    @Override
    protected void onCreate(@Nullable Bundle b) {
        super.onCreate(b);
        setTitle(R.string.import_fragment_title);
    }

    @Override
    protected Fragment onCreatePane() {
        return new ConfigImportFragment();
    }
}
