package ru.bellevio.android.iptv.common.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Options of one start of the engine. The callback runs once the stream is opened; it stays in
 * this process and is not written to a parcel.
 */
public class PlayerStartParams implements Parcelable {

    public Runnable callback;

    public PlayerStartParams() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, so a copy read back from a parcel has lost the callback.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<PlayerStartParams> CREATOR = new Creator<PlayerStartParams>() {
        @Override
        public PlayerStartParams createFromParcel(Parcel source) {
            // Always a fresh default instance, with callback null.
            return new PlayerStartParams();
        }

        @Override
        public PlayerStartParams[] newArray(int size) {
            return new PlayerStartParams[size];
        }
    };
}
