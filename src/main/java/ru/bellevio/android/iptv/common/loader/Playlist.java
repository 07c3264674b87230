/*
 * A stored playlist as an immutable value: a row id, a name, an address and reading parameters. It
 * is built through Builder, which can derive the name from the address, and it can be passed in a
 * Parcel. Equality covers all four fields.
 */
package ru.bellevio.android.iptv.common.loader;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import lib.iptv.core.playlist.PlaylistParams;

/**
 * A stored playlist: its row id, name, address and reading parameters.
 */
public class Playlist implements Parcelable {

    private final long id;
    private final String name;
    private final String url;
    private final PlaylistParams params;

    private Playlist(long id, String name, String url, PlaylistParams params) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.params = params;
    }

    /**
     * Each call returns a fresh Builder, whose id starts at -1 until setId is called.
     */
    public static Builder builder() {
        return new Builder();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public PlaylistParams getParams() {
        return params;
    }

    /**
     * All four fields take part in the comparison, and hashCode hashes the same four, so the two
     * stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Playlist))
            return false;
        Playlist p = (Playlist) o;
        return id == p.id && Objects.equals(name, p.name) && Objects.equals(url, p.url)
                && Objects.equals(params, p.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, url, params);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of id, name, url and params must match the read order in
        // createFromParcel, or the fields come back shifted.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeSerializable(params);
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            // The params are read back through Java serialization and cast back to PlaylistParams.
            return new Playlist(in.readLong(), in.readString(), in.readString(), (PlaylistParams) in.readSerializable());
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    public static class Builder {
        private long id = -1;
        private String name;
        private String url;
        private PlaylistParams params;

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setParams(PlaylistParams params) {
            this.params = params;
            return this;
        }

        /** Without a name the last segment of the address names the playlist. */
        public Playlist build() {
            String n = name;
            if (n == null && url != null) {
                String segment = Uri.parse(url).getLastPathSegment();
                n = segment == null ? url : segment;
            }
            return new Playlist(id, n, url, params);
        }
    }
}
