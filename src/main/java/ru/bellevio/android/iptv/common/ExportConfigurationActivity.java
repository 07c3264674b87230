/*
 * Single-pane activity that sets the export title and fills its pane with the fragment created by
 * the shared FileChooserHandler instance.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.util.FileChooserHandler;

public class ExportConfigurationActivity extends BaseSinglePaneActivity {

    @Override
    protected void onCreate(@Nullable Bundle b) {
        super.onCreate(b);
        setTitle(R.string.export_fragment_title);
    }

    @Override
    protected Fragment onCreatePane() {
        return FileChooserHandler.instance.createFragment();
    }
}
