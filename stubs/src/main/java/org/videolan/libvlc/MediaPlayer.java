/*
 * Stand-in for LibVLC (org.videolan, a media engine whose native libraries can't run here): the
 * player. It decodes nothing: play() opens the media's address (with the media's HTTP user agent
 * and referrer) and reports Opening, then Playing, or EncounteredError when the address doesn't
 * answer. Its time runs with the clock from Playing; a stream it doesn't decode has no length, as
 * a live stream has none. It has no tracks, draws nothing on the views and sends nothing to a
 * renderer.
 */
package org.videolan.libvlc;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * A session counter tracks playback state. stop(), and setMedia() through it, raise the counter,
 * so a probe result or event queued for an earlier session is dropped. In this stub, listeners get
 * events only on the main looper.
 */
public class MediaPlayer {

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }

        /**
         * How far buffering has come, in percent (Buffering only).
         */
        public float getBuffering() {
            // Always 100 in this stub, where no Buffering event is ever sent; real LibVLC reports
            // the actual buffering percentage.
            return 100f;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private int session;
    private boolean playing;
    private boolean opening;
    private boolean opened;
    private long time;
    private long since;

    private final IVLCVout vout = new IVLCVout() {
        public void setVideoView(SurfaceView view) {
        }

        public void setSubtitlesView(SurfaceView view) {
        }

        public void attachViews() {
        }

        public void detachViews() {
        }

        public void setWindowSize(int width, int height) {
        }
    };

    public MediaPlayer(LibVLC libVlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
    }

    public int setRenderer(RendererItem renderer) {
        return 0;
    }

    public void play() {
        if (opened && !playing)
            started();
        if (opening || opened)
            return;
        opening = true;
        Media media = this.media;
        int current = ++session;
        report(current, Event.Opening);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            boolean answers;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(media.uri.toString()).openConnection();
                if (media.options.containsKey("http-user-agent"))
                    connection.setRequestProperty("User-Agent", media.options.get("http-user-agent"));
                if (media.options.containsKey("http-referrer"))
                    connection.setRequestProperty("Referer", media.options.get("http-referrer"));
                // Any HTTP status below 400 counts as playable. An address that is not HTTP or
                // HTTPS fails the cast or the URL parse and reports EncounteredError here, whereas
                // LibVLC would open other schemes itself.
                answers = connection.getResponseCode() < 400;
                connection.disconnect();
            } catch (Exception e) {
                answers = false;
            }
            boolean opened = answers;
            handler.post(() -> {
                if (current != session)
                    return;
                opening = false;
                if (opened) {
                    this.opened = true;
                    time = 0;
                    started();
                } else {
                    report(current, Event.EncounteredError);
                }
            });
        });
    }

    private void started() {
        playing = true;
        since = SystemClock.elapsedRealtime();
        report(session, Event.Playing);
    }

    public void pause() {
        if (playing) {
            time = getTime();
            playing = false;
            report(session, Event.Paused);
        }
    }

    public void stop() {
        boolean active = opening || opened;
        session++;
        playing = opening = opened = false;
        if (active)
            report(session, Event.Stopped);
    }

    public void release() {
        stop();
        listener = null;
    }

    public long getTime() {
        return playing ? time + SystemClock.elapsedRealtime() - since : time;
    }

    public long getLength() {
        return 0;
    }

    public long setTime(long time) {
        this.time = time;
        since = SystemClock.elapsedRealtime();
        return time;
    }

    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public boolean setAudioTrack(int id) {
        return false;
    }

    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public boolean setSpuTrack(int id) {
        return false;
    }

    public int setVolume(int volume) {
        return 0;
    }

    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    private void report(int current, int type) {
        handler.post(() -> {
            EventListener listener = this.listener;
            if (listener != null && current == session)
                listener.onEvent(new Event(type));
        });
    }
}
