/*
 * Pairs a stream address with its ChannelInfo and an optional start point, and round-trips them
 * through an Intent. The address goes in as the intent's data, the channel through ChannelInfo's
 * extras, and the start position and time-shift start time as extras of their own. fromIntent
 * returns null unless both the address and a channel are present.
 */
package ru.bellevio.android.iptv.common.player.playback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.Objects;

import app.media.MediaParameters;

/**
 * A stream to play: its address, the channel it belongs to and, for a recording, where to start.
 */
public class StreamItem {
    private static final String EXTRA_START_POSITION = "start_position";
    private static final String EXTRA_MEDIA_START_TIME = "media_start_time";

    private final Uri uri;
    private final ChannelInfo channel;
    /**
     * Null, not 0, means no start position was given, and fromIntent keeps that difference by
     * checking whether the extra exists.
     */
    private final Long startPosition;
    /**
     * Not final because fromIntent sets it after construction; a non-null value marks a
     * time-shift.
     */
    private MediaParameters mediaParameters;

    public StreamItem(Uri uri, ChannelInfo channel) {
        this(uri, channel, (Long) null);
    }

    public StreamItem(Uri uri, ChannelInfo channel, Long startPosition) {
        this.uri = uri;
        this.channel = channel;
        this.startPosition = startPosition;
    }

    /**
     * Returns null when the intent has no stream address or no channel.
     */
    @Nullable
    public static StreamItem fromIntent(Intent intent, Context context) {
        if (intent == null || intent.getData() == null) return null;
        ChannelInfo channel = ChannelInfo.fromIntent(intent, context);
        if (channel == null) return null;
        Long start = intent.hasExtra(EXTRA_START_POSITION)
                ? intent.getLongExtra(EXTRA_START_POSITION, 0) : null;
        StreamItem item = new StreamItem(intent.getData(), channel, start);
        if (intent.hasExtra(EXTRA_MEDIA_START_TIME))
            item.mediaParameters = new MediaParameters(intent.getLongExtra(EXTRA_MEDIA_START_TIME, 0));
        return item;
    }

    public void writeToIntent(Intent intent) {
        intent.setData(uri);
        channel.writeToIntent(intent);
        // Absent values remove their extras, so an intent reused for a new item does not keep the
        // previous item's start position or start time.
        if (startPosition != null) {
            intent.putExtra(EXTRA_START_POSITION, startPosition.longValue());
        } else {
            intent.removeExtra(EXTRA_START_POSITION);
        }
        if (mediaParameters != null) {
            intent.putExtra(EXTRA_MEDIA_START_TIME, mediaParameters.getStartTime());
        } else {
            intent.removeExtra(EXTRA_MEDIA_START_TIME);
        }
    }

    public Uri getUri() {
        return uri;
    }

    public ChannelInfo getChannel() {
        return channel;
    }

    /**
     * A time-shifted stream (the live address played from an earlier moment) with its start time.
     */
    public StreamItem(Uri uri, ChannelInfo channel, MediaParameters mediaParameters) {
        // A time-shift item carries no start position, so its start comes only from
        // mediaParameters.
        this(uri, channel, (Long) null);
        this.mediaParameters = mediaParameters;
    }

    public boolean isTimeShift() {
        return mediaParameters != null;
    }

    @Nullable
    public MediaParameters getMediaParameters() {
        return mediaParameters;
    }

    /**
     * Null for a live stream.
     */
    public Long getStartPosition() {
        return startPosition;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // Channels match by id and playlist only, and mediaParameters is not compared, so two
        // time-shifts of one address at different start times are equal.
        if (!(o instanceof StreamItem)) return false;
        StreamItem other = (StreamItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(startPosition, other.startPosition)
                && (channel == null ? other.channel == null : channel.isSameChannel(other.channel));
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, startPosition);
    }
}
