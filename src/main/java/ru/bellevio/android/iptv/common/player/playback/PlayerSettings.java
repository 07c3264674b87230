/*
 * Holds one playback's player choices: decoder mode for local playback and a separate one for
 * Chromecast, aspect ratio, scale, and the chosen audio and subtitle track indices. putSettings
 * writes them into a Bundle as plain ints. Each enum carries a fixed integer code, and fromValue
 * maps a code back to its constant.
 */
package ru.bellevio.android.iptv.common.player.playback;

import android.content.Context;
import android.os.Bundle;

import free.shams.tv.R;

public class PlayerSettings {

    private CodecMode codec;
    private CodecMode chromecastCodec;
    private AspectRatio aspectRatio;
    private int scale;
    private int audioTrack;
    private int subtitlesTrack;

    public PlayerSettings(CodecMode codec, CodecMode chromecastCodec, AspectRatio aspectRatio, int scale,
                          int audioTrack, int subtitlesTrack) {

        super();
        this.codec = codec;
        this.chromecastCodec = chromecastCodec;
        this.aspectRatio = aspectRatio;
        this.scale = scale;
        this.audioTrack = audioTrack;
        this.subtitlesTrack = subtitlesTrack;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    /**
     * The chromecast flag picks which of the two codec fields is returned. setCodec uses the same
     * flag to pick which one it writes.
     */
    public CodecMode getCodec(boolean chromecast) {
        return chromecast ? chromecastCodec : codec;
    }

    public int getScale() {
        return scale;
    }

    public int getSubtitlesTrack() {
        return subtitlesTrack;
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setAudioTrack(int audioTrack) {
        this.audioTrack = audioTrack;
    }

    public void setCodec(CodecMode codec, boolean chromecast) {
        if (chromecast)
            chromecastCodec = codec;
        else
            this.codec = codec;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setSubtitlesTrack(int subtitlesTrack) {
        this.subtitlesTrack = subtitlesTrack;
    }

    /**
     * Each field goes under a fixed key, with enums stored as their getValue codes rather than
     * ordinals. codec, chromecastCodec and aspectRatio must be non-null here, or getValue throws.
     * The same bundle is returned so the call can be chained.
     */
    Bundle putSettings(Bundle bundle) {
        bundle.putInt("codec", codec.getValue());
        bundle.putInt("chromecast_codec", chromecastCodec.getValue());
        bundle.putInt("aspect_ratio", aspectRatio.getValue());
        bundle.putInt("scale", scale);
        bundle.putInt("audio_track", audioTrack);
        bundle.putInt("subtitles_track", subtitlesTrack);
        return bundle;
    }

    /**
     * Each ratio pairs a stored code with a string resource, which getLabel resolves through the
     * given Context.
     */
    public enum AspectRatio {
        BEST_FIT(0, R.string.aspect_ratio_best_fit),
        SURFACE_16_9(1, R.string.aspect_ratio_16_9),
        SURFACE_4_3(2, R.string.aspect_ratio_4_3),
        CROP(3, R.string.aspect_ratio_crop);

        private int value;
        private int labelResId;

        AspectRatio(int value, int labelResId) {
            this.value = value;
            this.labelResId = labelResId;
        }

        public String getLabel(Context context) {
            return context.getString(labelResId);
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the four constants. A code with no match, such as 5, returns null, so
         * callers must handle null.
         */
        public static AspectRatio fromValue(int value) {
            for (int i = 0; i < 4; i++)
                if (values()[i].value == value) {
                    return values()[i];
                }
            return null;
        }
    }

    public enum CodecMode {
        AUTO(0),
        HARDWARE(1),
        HARDWARE_PLUS(2),
        SOFTWARE(3);

        private int value;
        CodecMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Same lookup as AspectRatio.fromValue: codes 0 to 3 map to constants, and any other code
         * gives null.
         */
        public static CodecMode fromValue(int value) {
            for (int i = 0; i < 4; i++)
                if (values()[i].value == value)
                    return values()[i];
            return null;
        }
    }

}
