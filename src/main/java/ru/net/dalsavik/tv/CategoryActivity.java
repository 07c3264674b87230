/*
 * Category screen for the phone build: it passes playback to the shared player launcher, and when
 * a stream position is saved it opens the schedule screen for that stream's URL in the current
 * playlist.
 */
package ru.net.dalsavik.tv;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.BaseCategoryActivity;
import ru.bellevio.android.iptv.common.player.launcher.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;

public class CategoryActivity extends BaseCategoryActivity {

    @Override
    protected void startPlayback(StreamItem streamItem) {
        PlayerLauncher.INSTANCE.launch(this, streamItem);
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.channels_fragment_container;
    }

    @Override
    public boolean isTvMode() {
        // Tells the shared base class to use its non-TV behaviour.
        return false;
    }

    @Override
    public void onMetadataChanged(long streamId, String metadata) {
        // Metadata callbacks are not supported in this activity, and any call reaching it throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPositionSaved(long streamId, int position, String url, boolean seekable) {
        ScheduleActivity.start(this, url, getPlaylistId(), streamId);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_category;
    }
}
