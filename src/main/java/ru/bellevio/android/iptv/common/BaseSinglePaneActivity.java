package ru.bellevio.android.iptv.common;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * An activity whose content is the one fragment that onCreatePane gives; after a recreation the
 * fragment manager restores it.
 */
public abstract class BaseSinglePaneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first start; adding here after a recreation would put a second copy over the
        // restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, onCreatePane())
                    .commit();
        }
    }

    protected abstract Fragment onCreatePane();
}
