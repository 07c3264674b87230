package ru.bellevio.android.iptv.common.player;

/**
 * The codec submenu plays the channel with the decoder chosen there.
 */
class PlayerCodecListener implements MediaControllerView.CodecListener {

    /**
     * The activity whose channel plays with the chosen decoder.
     */
    final VideoActivity player;

    PlayerCodecListener(VideoActivity player) {
        this.player = player;
    }
}
