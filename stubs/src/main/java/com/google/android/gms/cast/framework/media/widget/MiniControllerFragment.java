/*
 * Stand-in for Google Play services' Cast framework (not served here): the mini controller shown while
 * casting. Its layout (cast_mini_controller) holds the views the app's subclass fills: the
 * media's icon and subtitle.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import free.shams.tv.R;

public class MiniControllerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cast_mini_controller, container, false);
    }
}
