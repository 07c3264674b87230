/*
 * Shows the channels of one category in a fragment chosen by the layout preference. The screen is
 * opened with the playlist id and category JSON that CategoriesFragment puts in the intent.
 * onCreate reads those extras, titles the screen with the group, and adds a grid, tile or list
 * fragment on first creation only. The fragment reaches back through the PinCodeHost methods to
 * play, change icons and open schedules. The dialogs helper is created in onCreate and follows
 * onResume and onPause, while subclasses give the layout, the container id and the playback.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.dialog.DialogsLifecycle;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.FileChooserHandler;
import ru.bellevio.android.iptv.common.util.LocaleUtils;
import ru.bellevio.android.iptv.common.util.ThemeUtils;

/**
 * One category's channels on their own screen, opened from the Categories page.
 */
public abstract class BaseCategoryActivity extends AppCompatActivity implements PinCodeHost {

    /**
     * -1 when the intent carries no playlist id.
     */
    private long playlistId;
    private DialogsLifecycle dialogs;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app's language before any resource is read through it.
        super.attachBaseContext(LocaleUtils.applyLocale(base, base.getResources().getConfiguration()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that every view created from here on uses it.
        ThemeUtils.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        dialogs = new DialogsLifecycle(getSupportFragmentManager());
        playlistId = getIntent().getLongExtra(CategoriesFragment.EXTRA_PLAYLIST_ID, -1);
        ChannelGroup group = ChannelGroup.fromJson(getIntent().getStringExtra(CategoriesFragment.EXTRA_CATEGORY));
        // When fromJson gives null, the screen falls back to all channels.
        if (group == null) {
            group = ChannelGroup.all();
        }
        setTitle(group.getTitle(this));
        // After a recreation the fragment manager restores the fragment itself; adding one again
        // would stack a second one in the container.
        if (savedInstanceState == null) {
            ChannelsRecyclerFragment fragment;
            // Grid and Tile get their own fragments; every other layout type, List included, gets
            // the list fragment.
            switch (AppPreferences.get(this).getLayoutType()) {
                case Grid:
                    fragment = new ChannelGridFragment();
                    break;
                case Tile:
                    fragment = new ChannelTileFragment();
                    break;
                default:
                    fragment = new ChannelListFragment();
            }
            fragment.setPlaylistArguments(playlistId, group, false);
            getSupportFragmentManager().beginTransaction()
                    .add(getFragmentContainerId(), fragment)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        dialogs.onResume();
    }

    @Override
    protected void onPause() {
        // Dialogs pause before the activity itself, the reverse of the order in onResume.
        dialogs.onPause();
        super.onPause();
    }

    protected abstract void startPlayback(StreamItem streamItem);

    protected abstract int getFragmentContainerId();

    protected abstract int getLayoutId();

    @Override
    public void playOrRequest(StreamItem streamItem) {
        startPlayback(streamItem);
    }

    @Override
    public long getPlaylistId() {
        return playlistId;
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
        // The picked image comes back through onActivityResult below, which hands it to the same
        // handler.
        FileChooserHandler.instance.pickImage(this, channelId, name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result reaches the file chooser handler first, then the superclass, which passes
        // it on to fragments.
        FileChooserHandler.instance.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showChannelEpg(long channelId, int number, String name, String epgId) {
        // No schedule screen opens here: the request goes to onPositionSaved with the channel id
        // and number, a null name and false.
        onPositionSaved(channelId, number, null, false);
    }

    @Override
    public DialogsLifecycle getDialogs() {
        return dialogs;
    }
}
