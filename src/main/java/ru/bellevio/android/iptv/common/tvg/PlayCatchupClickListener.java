package ru.bellevio.android.iptv.common.tvg;

import android.view.View;

import ru.bellevio.android.iptv.common.catchup.CatchupInfo;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;

/**
 * The details sheet's Play button: hands the programme's archive stream to the sheet's host and
 * closes the sheet.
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
        if (dialog.listener != null)
            dialog.listener.onPlayRequested(new StreamItem(catchupInfo.getUri(), channel));
        dialog.dismissAllowingStateLoss();
    }
}
