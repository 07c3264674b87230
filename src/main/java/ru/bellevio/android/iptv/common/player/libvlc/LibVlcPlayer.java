package ru.bellevio.android.iptv.common.player.libvlc;


import androidx.annotation.NonNull;

import ru.bellevio.android.iptv.common.player.BasePlayerEngine;
import ru.bellevio.android.iptv.common.player.DecoderErrorEvent;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.events.PlayerEvent;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.scheduler.ProgressSource;
import ru.bellevio.android.iptv.common.util.result.PlaybackResult;

/**
 * Stand-in for the LibVLC engine (the HW+ and SW codecs). The LibVLC library is not part of this
 * build, so every start fails the way a LibVLC failure does: the host's error path runs.
 */
public class LibVlcPlayer extends BasePlayerEngine {

    private PlayerSettings.CodecMode codecMode = PlayerSettings.CodecMode.SOFTWARE;

    private final ProgressSource progressSource = new ProgressSource() {
        @Override
        public boolean isSeekable() {
            return false;
        }

        @Override
        public long getDuration() {
            return -1;
        }

        @Override
        public long getPosition() {
            return -1;
        }
    };

    public LibVlcPlayer(PlaybackService service) {
        super(service);
    }

    @Override
    protected ProgressSource getProgressSource() {
        return progressSource;
    }

    @Override
    public void start(PlayerStartParams startParams) {
        getEvents().fire(PlayerEvent.Opening);
        getEvents().fire(PlayerEvent.EncounteredError);
    }

    @Override
    public void stop(@NonNull Runnable callback) {
        getEvents().notify(PlayerEvent.Stopped);
        callback.run();
    }

    @Override
    public void stopPlayback() {
        stopInternal();
        service.setCurrentItem(null);
    }

    @Override
    public void release() {
    }

    @Override
    public void attachSurface() {
    }

    @Override
    public void detachSurface() {
    }

    @Override
    public void detachVideo() {
    }

    @Override
    public void onVisualEvent(DecoderErrorEvent event) {
    }

    @Override
    public void onStart() {
    }

    @Override
    protected void play() {
    }

    @Override
    protected void pause() {
    }

    @Override
    protected void seek(long ms) {
    }

    @Override
    public void setScale(float scale) {
    }

    @Override
    public void setAspectRatio(PlayerSettings.AspectRatio mode) {
    }

    @Override
    public void setCodec(CodecConfig config) {
        codecMode = config.mode;
    }

    @Override
    public PlayerSettings.CodecMode getCodecMode() {
        return codecMode;
    }

    @Override
    public PlaybackResult selectAudioTrack(int deselectIndex, int selectIndex) {
        return resultFactory.get(Boolean.FALSE);
    }

    @Override
    public PlaybackResult selectSubtitlesTrack(int deselectIndex, int selectIndex) {
        return resultFactory.get(Boolean.FALSE);
    }

    @Override
    public PlaybackResult getAudioTracks() {
        return resultFactory.get(new TrackList());
    }

    @Override
    public PlaybackResult getSubtitlesTracks() {
        return resultFactory.get(new TrackList());
    }

    @NonNull
    @Override
    public State getState() {
        return State.IDLE;
    }

    @Override
    public void volumeUp() {
    }

    @Override
    public void volumeDown() {
    }

    @Override
    public boolean adjustVolume(float delta) {
        return false;
    }
}
