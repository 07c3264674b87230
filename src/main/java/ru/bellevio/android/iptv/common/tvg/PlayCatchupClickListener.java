package ru.bellevio.android.iptv.common.tvg;

import android.view.View;

import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.catchup.CatchupInfo;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;

/**
 * The details sheet's Play button: makes the programme the one playing (its catch-up and the
 * channel's guide, which the player's progress follows), hands its archive stream to the sheet's
 * host and closes the sheet.
 */
class PlayCatchupClickListener implements View.OnClickListener {

    private final ProgramDetailsDialog dialog;
    private final ChannelInfo channel;
    private final CatchupInfo catchupInfo;

    PlayCatchupClickListener(ProgramDetailsDialog dialog, ChannelInfo channel, CatchupInfo catchupInfo) {
        this.dialog = dialog;
        this.channel = channel;
        this.catchupInfo = catchupInfo;
    }

    @Override
    public void onClick(View v) {
        StreamItem item = new StreamItem(catchupInfo.getUri(), channel, catchupInfo.getMediaParameters());
        // The guide is loaded from 0, not from now, so the past programme being played is in it
        // for the player's progress.
        AppContainer.getInstance().getCurrentProgram().setValue(new TvgProgram(item,
                EpgInfo.load(v.getContext(), channel.getPlaylistId(), channel.getEpgId(), 0), catchupInfo));
        // With no listener the programme still becomes current, but nothing starts the stream.
        if (dialog.listener != null)
            dialog.listener.onPlayRequested(item);
        // The click may come after the host saved its state, when a plain dismiss would throw.
        dialog.dismissAllowingStateLoss();
    }
}
