/*
 * Main channel list. On creation it saves one fixed playlist with its format detected
 * automatically, then applies the stored playlist on the UI thread. When the first load result
 * arrives, a pending auto-play request opens a channel from the all-channels group, and an error
 * cancels that request. The options menu binds one checkable item to a parental-control toggle
 * manager that the activity owns, exposes through ParentalControlOwner and disposes on destroy.
 * Saved stream positions open the schedule screen.
 */
package ru.net.dalsavik.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.URLUtil;

import androidx.core.util.Consumer;

import free.shams.tv.R;

import np.NPSecureUtils;

import lib.iptv.core.playlist.PlaylistFormat;
import lib.iptv.core.playlist.PlaylistParams;

import ru.bellevio.android.iptv.common.AbstractChannelsActivity;
import ru.bellevio.android.iptv.common.AppUtils;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.dialog.AboutDialogFragment;
import ru.bellevio.android.iptv.common.loader.ChannelOpener;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.loader.PlaylistLoader;
import ru.bellevio.android.iptv.common.parent.ParentalControlGlobalToggleManager;
import ru.bellevio.android.iptv.common.parent.ParentalControlOwner;
import ru.bellevio.android.iptv.common.player.launcher.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.util.AppPreferences;

public class ChannelsActivity extends AbstractChannelsActivity implements ParentalControlOwner {
    /**
     * Set only on a fresh start, and only when auto-play is enabled in preferences. It is cleared
     * on the first load result or error, so auto-play opens a channel at most once per creation.
     */
    private boolean pendingAutoPlay = false;
    private ParentControlMenuToggle parentControl;

    /**
     * Connects the shared toggle manager to an options-menu checkbox; the menu item arrives after
     * construction, in onCreateOptionsMenu.
     */
    private class ParentControlMenuToggle extends ParentalControlGlobalToggleManager implements MenuItem.OnMenuItemClickListener {
        private MenuItem menuItem;

        ParentControlMenuToggle() {
            super(ChannelsActivity.this, ChannelsActivity.this, null);
        }

        @Override
        protected Boolean getToggleState() {
            // Returns null until bindMenuItem has stored an item.
            return menuItem == null ? null : menuItem.isChecked();
        }

        @Override
        protected void setToggleState(boolean checked) {
            menuItem.setChecked(checked);
        }

        @Override
        protected void setToggleListening(boolean listening) {
            if (menuItem != null) {
                menuItem.setOnMenuItemClickListener(listening ? this : null);
            }
        }

        /**
         * Runs each time the menu is created: stores the item, attaches this click listener, then
         * calls refreshToggle.
         */
        void bindMenuItem(MenuItem mi) {
            this.menuItem = mi;
            setToggleListening(true);
            refreshToggle();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Requests the opposite of the current check state. Returning true consumes the click,
            // so onOptionsItemSelected is not called for this item while the listener is attached.
            requestToggle(!item.isChecked());
            return true;
        }
    }

    @Override
    protected void startPlayback(StreamItem streamItem) {
        PlayerLauncher.INSTANCE.launch(this, streamItem);
    }

    @Override
    protected boolean useTabs() {
        return true;
    }

    @Override
    public void onLoaded(PlaylistLoader.LoadResult loadResult) {
        super.onLoaded(loadResult);
        if (this.pendingAutoPlay) {
            this.pendingAutoPlay = false;
            long playlistId = loadResult.getPlaylistId();
            // Start position: if the loaded playlist id is -1 or differs from the last-used one,
            // it is 1; otherwise the saved last channel position is used. For example, with last
            // id 5, a loaded id 5 resumes the saved position and a loaded id 7 starts at 1.
            ChannelOpener.open(this, this, playlistId, (playlistId == -1 || playlistId != AppPreferences.get(this).getLastPlaylistId()) ? 1 : AppPreferences.get(this).getLastChannelPosition(), ChannelGroup.all(), 1, null);
        }
    }

    @Override
    public void onMetadataChanged(long streamId, String metadata) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPositionSaved(long streamId, int position, String url, boolean seekable) {
        // A saved position opens the schedule screen for that stream.
        ScheduleActivity.start(this, url, getPlaylistId(), streamId);
    }

    @Override
    public boolean isTvMode() {
        return false;
    }

    @Override
    public void onError(String error) {
        super.onError(error);
        // After an error no channel is opened automatically, even if a later load succeeds.
        this.pendingAutoPlay = false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_channels;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate.
        NPSecureUtils.s(this);
        super.onCreate(savedInstanceState);
        getTitleBar().setTitle(null);
        checkNetworkAndWarn();
        parentControl = new ParentControlMenuToggle();
        Playlist.Builder builder = Playlist.builder()
                .setUrl("https://playlists.example/tv.m3u8")
                .setParams(new PlaylistParams(PlaylistFormat.AUTODETECT, null, -1));
        // The playlist is saved with the slot value getPlaylistCount() + 1. The callback only
        // posts setPlaylist to the UI thread, because the thread it runs on is not assumed.
        ru.bellevio.android.iptv.common.provider.PlaylistStore.getInstance(this).savePlaylist(builder, ((IptvApplication) getApplication()).getPlaylistCount() + 1, new Consumer<Playlist>() {
            @Override
            public void accept(Playlist playlist) {
                runOnUiThread(() -> setPlaylist(playlist));
            }
        });
        // With saved state, pendingAutoPlay stays false, so recreating the activity does not open
        // a channel again.
        if (savedInstanceState == null) {
            this.pendingAutoPlay = AppPreferences.get(this).isAutoPlayEnabled();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        Playlist playlist = getPlaylist();
        if (playlist != null && !URLUtil.isContentUrl(playlist.getUrl())) {
            inflater.inflate(R.menu.refresh_menu_items, menu);
        }
        inflater.inflate(R.menu.parentcontrol_menu_items, menu);
        inflater.inflate(R.menu.settings_menu_items, menu);
        // Must follow inflating the parental-control items, since findItem looks up the item just
        // inflated.
        parentControl.bindMenuItem(menu.findItem(R.id.menu_parent_control));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        parentControl.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_refresh) {
            reloadPlaylist();
            return true;
        } else if (id == R.id.menu_parent_control) {
            // Unlike the other branches, this one goes on to super.onOptionsItemSelected.
            parentControl.toggle();
        } else if (id == R.id.menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            // Passes this activity's intent extras to the settings screen.
            intent.putExtras(getIntent());
            startActivity(intent);
            return true;
        } else if (id == R.id.menu_about) {
            AppUtils.showDialog(getSupportFragmentManager(), new AboutDialogFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public ParentalControlGlobalToggleManager getParentalControlManager() {
        return parentControl;
    }
}
