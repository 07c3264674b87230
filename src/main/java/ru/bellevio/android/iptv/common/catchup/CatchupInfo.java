package ru.bellevio.android.iptv.common.catchup;

import android.net.Uri;

import app.media.MediaParameters;
import epg.core.data.model.Program;

/**
 * Catch-up of one programme: the archive stream that plays it, from where it starts, and how many
 * days the channel's archive keeps (0 or less: no limit).
 */
public class CatchupInfo {

    private final Program program;
    private final int archiveDays;
    private final long playbackStart;
    private final Uri uri;
    private final MediaParameters mediaParameters;

    public CatchupInfo(Program program, int archiveDays, long playbackStart, Uri uri,
                       MediaParameters mediaParameters) {
        this.program = program;
        this.archiveDays = archiveDays;
        // Milliseconds, like the programme times the resolver divides by 1000. E.g. start 1 000
        // 000 and player position 90 000 mean wall-clock 1 090 000.
        this.playbackStart = playbackStart;
        this.uri = uri;
        this.mediaParameters = mediaParameters;
    }

    public Program getProgram() {
        return program;
    }

    public int getArchiveDays() {
        return archiveDays;
    }

    /** The wall-clock time at which the archive stream starts; plus the player position it is now. */
    public long getPlaybackStart() {
        return playbackStart;
    }

    public Uri getUri() {
        return uri;
    }

    /** For a time-shifted live address ("shift"), its start time; null for an archive address. */
    public MediaParameters getMediaParameters() {
        return mediaParameters;
    }
}
