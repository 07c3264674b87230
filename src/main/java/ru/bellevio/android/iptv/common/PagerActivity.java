/*
 * Base for pager screens: sets the theme and language, lays out the subclass's layout, and wires
 * tabs, pager, progress and a status panel that subclasses fill. It listens to the default shared
 * preferences from onCreate to onDestroy. A theme or language change recreates the activity, and a
 * layout type change calls refreshAdapter. Coming back from the stopped state calls
 * onResumeRefresh. Results and permission answers go to the icon storage permission helper and the
 * file chooser handler. Subclasses supply playback, the layout and the adapter refresh.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.dialog.DialogsLifecycle;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.ui.StorageIconsPermission;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.FileChooserHandler;
import ru.bellevio.android.iptv.common.util.LocaleUtils;
import ru.bellevio.android.iptv.common.util.ThemeUtils;
import ru.bellevio.android.iptv.common.widget.recycler.AdapterSource;

/**
 * Base screen with a title bar, tabs over a view pager, a status view for messages and a progress
 * view; playing a stream goes to startPlayback.
 */
public abstract class PagerActivity extends AppCompatActivity
        implements PinCodeHost, SharedPreferences.OnSharedPreferenceChangeListener {

    private StatusView statusView;
    private View progress;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private DialogsLifecycle dialogs;
    private AppPreferences.LayoutType layoutType;
    private StorageIconsPermission iconsPermission;
    /**
     * Theme value joined to language value, as read when this instance was created; compared on
     * each preference change.
     */
    private String look;

    @Override
    protected void attachBaseContext(Context base) {
        // Applies the saved language to the base context before any resource is read through it.
        super.attachBaseContext(LocaleUtils.applyLocale(base, base.getResources().getConfiguration()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.setTheme(this);
        // Read before super.onCreate, at the same point as the theme, so it matches what this
        // instance was built with.
        look = look();
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Paired with the unregistration in onDestroy, so a destroyed screen receives no further
        // changes.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // Runs after setContentView, since its findViewById calls need the layout in place.
        initialize(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // dialogs is set in initialize, so an override of initialize has to call super before
        // onResume runs.
        dialogs.onResume();
    }

    @Override
    protected void onPause() {
        dialogs.onPause();
        super.onPause();
    }

    /**
     * Coming back from another screen (settings, player) reloads what it may have changed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when the screen comes back from stopped, not on first start, so the
        // first display does no extra refresh.
        onResumeRefresh();
    }

    @Override
    public void onBackPressed() {
        // A subclass swallows the back press by returning false from isBackAllowed.
        if (isBackAllowed()) {
            super.onBackPressed();
        }
    }

    protected void initialize(Bundle state) {
        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs);
        progress = findViewById(R.id.progress);
        statusView = new StatusView(findViewById(R.id.status_view));
        dialogs = new DialogsLifecycle(getSupportFragmentManager());
        layoutType = AppPreferences.get(this).getLayoutType();
        // refreshAdapter is handed to the helper as the action it runs when it reports back.
        iconsPermission = new StorageIconsPermission(this, this::refreshAdapter);
    }

    protected abstract int getLayoutId();

    protected abstract void startPlayback(StreamItem streamItem);

    protected abstract void refreshAdapter();

    protected boolean isBackAllowed() {
        return true;
    }

    public void onResumeRefresh() {
        // The default only rebuilds the options menu; subclasses add their own reloads.
        invalidateOptionsMenu();
    }

    /**
     * A new layout type recreates the pages; a new theme or language recreates the screen.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every change is checked, whatever its key. recreate is asked for when theme or language
        // differ from creation, and the layout check below still runs afterwards.
        if (!look().equals(look)) {
            recreate();
        }
        AppPreferences.LayoutType type = AppPreferences.get(this).getLayoutType();
        // layoutType is updated before refreshAdapter, so getLayoutType already gives the new type
        // while the pages rebuild.
        if (type != layoutType) {
            layoutType = type;
            refreshAdapter();
        }
    }

    /** The theme and language that the settings give this screen. */
    private String look() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Unset keys fall back to the dark theme value and default. For example, with no language
        // saved the string ends in default, and saving any other language changes it, so the
        // screen recreates.
        return prefs.getString("active_theme", getString(R.string.theme_value_dark)) + prefs.getString("language", "default");
    }

    @Override
    public void playOrRequest(StreamItem streamItem) {
        startPlayback(streamItem);
    }

    @Override
    public boolean isContextMenuEnabled() {
        return true;
    }

    @Override
    public boolean isChangeIconSupported() {
        return true;
    }

    @Override
    public void changeChannelIcon(long channelId, String name) {
        FileChooserHandler.instance.pickImage(this, channelId, name);
    }

    /**
     * The picked icon (request 104) and the icons' storage permission come back here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission helper sees every request code first, then the file chooser handler, then
        // super, which passes the result on to fragments.
        iconsPermission.onActivityResult(requestCode);
        FileChooserHandler.instance.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the request code and grant results go to the helper, before the superclass.
        iconsPermission.onRequestPermissionsResult(requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The schedule of a channel opens as on a saved position: by channel id in this playlist.
     */
    @Override
    public void showChannelEpg(long channelId, int number, String name, String epgId) {
        // No schedule screen opens here: the request goes to onPositionSaved with the channel id
        // and number, a null name and false.
        onPositionSaved(channelId, number, null, false);
    }

    public AppPreferences.LayoutType getLayoutType() {
        return layoutType;
    }

    public ActionBar getTitleBar() {
        return getSupportActionBar();
    }

    public StatusView getStatusView() {
        return statusView;
    }

    public void showProgress(boolean show) {
        // GONE rather than INVISIBLE, so the progress view takes no room while hidden.
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public boolean isMenuAvailable() {
        // False once finish has been called on this activity.
        return !isFinishing();
    }

    /**
     * Icons stored as files are asked storage access for, and the pages reload once it is given.
     */
    @Override
    public AdapterSource.Listener getSelectionHandler() {
        return iconsPermission;
    }

    @Override
    public DialogsLifecycle getDialogs() {
        return dialogs;
    }

    /**
     * Message over the pages, with Refresh and, for errors, Edit playlist buttons.
     */
    public static class StatusView {
        private final View view;
        private final TextView message;
        private final View refresh;
        private final View edit;

        StatusView(View view) {
            this.view = view;
            message = view.findViewById(R.id.status_message);
            refresh = view.findViewById(R.id.status_refresh);
            edit = view.findViewById(R.id.status_edit);
        }

        /**
         * Refresh shows whenever buttons is true, and Edit only when error is also true; with
         * buttons false both are hidden, whatever error is.
         */
        public void setMessage(String text, boolean error, boolean buttons) {
            message.setText(text);
            refresh.setVisibility(buttons ? View.VISIBLE : View.GONE);
            edit.setVisibility(buttons && error ? View.VISIBLE : View.GONE);
        }

        public void show() {
            view.setVisibility(View.VISIBLE);
        }

        public void hide() {
            view.setVisibility(View.GONE);
        }

        public boolean isShown() {
            // True only for VISIBLE; INVISIBLE and GONE both count as hidden.
            return view.getVisibility() == View.VISIBLE;
        }

        public void setOnRefreshClickListener(View.OnClickListener listener) {
            refresh.setOnClickListener(listener);
        }

        public void setOnEditClickListener(View.OnClickListener listener) {
            edit.setOnClickListener(listener);
        }
    }
}
