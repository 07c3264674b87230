/*
 * Controls the cast button in the options menu and the cast mini-controller bar of a
 * FragmentActivity, swapping the bar with an ad frame. Cast counts as available only when
 * ChromecastService reports it and the user's chromecast preference is on; it is recomputed when
 * the "chromecast_enabled" preference changes, which also rebuilds the menu. A CastListener
 * reports the current StreamItem and shows the bar only while one exists. The host should pair
 * registerCastListener with unregisterCastListener, call saveState to keep the bar's visibility,
 * and call destroy to release the listener and stop preference callbacks.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.cast.framework.CastButtonFactory;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.util.AppPreferences;

public class ChromecastBarController implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final CastListener castListener;
    private final FragmentActivity activity;
    private final View miniControllerContainer;
    private final View adFrame;
    private final ChromecastService chromecastService;
    /**
     * Cached gate for the menu button and for listener registration; only updateCastAvailability
     * changes it.
     */
    private boolean castAvailable;

    public ChromecastBarController(FragmentActivity activity, Bundle savedInstanceState) {
        this.activity = activity;

        chromecastService = ChromecastService.getInstance(activity);
        // Must run after chromecastService is assigned, since it reads that field.
        updateCastAvailability();

        miniControllerContainer = activity.findViewById(R.id.cast_mini_controller_container);
        adFrame = activity.findViewById(R.id.ad_frame);
        // On a fresh start the bar keeps its layout visibility; after recreation it returns as
        // saved, defaulting to visible when the key is absent. The container must be found first,
        // as setMiniBarVisible uses it.
        if (savedInstanceState != null) {
            boolean miniBarVisible = savedInstanceState.getBoolean("miniBarVisibility", true);
            setMiniBarVisible(miniBarVisible);
        }

        castListener = new CastListener(activity, new Consumer<StreamItem>() {
            @Override
            public void accept(StreamItem streamItem) {
                setMiniBarVisible(streamItem != null);
            }
        });

        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
    }

    private void updateCastAvailability() {
        castAvailable = chromecastService.isCastAvailable() &&
                AppPreferences.get(activity).isChromecastEnabled();
    }

    /**
     * When present, the ad frame always takes the opposite state, so the ad and the bar never show
     * together.
     */
    private void setMiniBarVisible(boolean miniBarVisible) {
        miniControllerContainer.setVisibility(miniBarVisible ? View.VISIBLE : View.GONE);
        if (adFrame != null) {
            adFrame.setVisibility(miniBarVisible ? View.GONE : View.VISIBLE);
        }
    }

    public void destroy() {
        castListener.release();
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
    }

    public void unregisterCastListener() {
        // Does nothing when casting is unavailable, matching the guard in registerCastListener.
        if (castAvailable) {
            ChromecastService.getInstance(activity).removeCastListener(castListener);
        }
    }

    public void registerCastListener() {
        if (castAvailable) {
            ChromecastService.getInstance(activity).addCastListener(castListener, true);
        }
    }

    public void saveState(Bundle outState) {
        // Stores whether the bar is visible right now under the key the constructor reads back.
        outState.putBoolean("miniBarVisibility", miniControllerContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * The route button is wired to the menu_chromecast item that the inflate call just added.
     */
    public void inflateCastMenu(MenuInflater menuInflater, Menu menu) {
        if (castAvailable) {
            menuInflater.inflate(R.menu.chromecast_menu, menu);
            CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(),
                    menu,
                    R.id.menu_chromecast);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("chromecast_enabled".equals(key)) {
            updateCastAvailability();
            // Invalidating the menu makes inflateCastMenu run again with the new availability,
            // adding or dropping the cast button.
            activity.invalidateOptionsMenu();
        }
    }
}
