/*
 * Describes which set of channels a list shows: all channels, favorites, the list of categories,
 * or one named category. Factory methods build each value, and only a single category carries a
 * name. A group can be written to JSON or a Parcel and read back. JSON stores the Kind constant by
 * name and a Parcel stores it by ordinal, so renaming or reordering the enum changes what stored
 * data decodes to.
 */
package ru.bellevio.android.iptv.common.categories;

import android.content.Context;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import free.shams.tv.R;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bellevio.android.iptv.common.AppUtils;
import ru.bellevio.android.iptv.common.reporting.ErrorReporter;

public class ChannelGroup {
    public static ChannelGroup all() {
        return new ChannelGroup(Kind.ALL, null);
    }

    public static ChannelGroup favorites() {
        return new ChannelGroup(Kind.FAVORITES, null);
    }

    public static ChannelGroup categories() {
        return new ChannelGroup(Kind.CATEGORIES, null);
    }

    public static ChannelGroup category(@NonNull String category) {
        return new ChannelGroup(Kind.CATEGORY, category);
    }

    public static ChannelGroup categoryOrAll(@Nullable String category) {
        return category != null ? category(category) : all();
    }

    /**
     * When both a category and the favorites flag are given, favorites wins; a null category with
     * no flag gives all channels.
     */
    @Deprecated
    public static ChannelGroup fromLegacy(@Nullable String category, boolean favorites) {
        return favorites ? favorites() : categoryOrAll(category);
    }

    public static ChannelGroup fromJson(String json) {
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            // An unknown kind, a missing key or input that is not JSON throws, and the catch turns
            // that into a null result.
            Kind kind = Kind.valueOf(o.getString("kind"));
            switch (kind) {
                case ALL:
                    return ChannelGroup.all();
                case CATEGORIES:
                    return ChannelGroup.categories();
                case CATEGORY:
                    // Only a single category reads "name"; the other kinds ignore any name present
                    // in the JSON.
                    return new ChannelGroup(kind, o.getString("name"));
                case FAVORITES:
                    return ChannelGroup.favorites();
            }
        } catch (Exception e) {
            ErrorReporter.getInstance();
        }

        return null;
    }

    public static ChannelGroup fromParcel(Parcel parcel) {
        // Reads the ordinal and then the name, in the same order writeToParcel writes them; an
        // ordinal outside the enum throws ArrayIndexOutOfBoundsException.
        return new ChannelGroup(Kind.values()[parcel.readInt()], parcel.readString());
    }

    private final Kind kind;
    private final String name;

    private ChannelGroup(Kind kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    public boolean isFavorites() {
        return kind == Kind.FAVORITES;
    }

    public boolean isAll() {
        return kind == Kind.ALL;
    }

    public boolean isCategory() {
        return kind == Kind.CATEGORY;
    }

    public boolean isCategories() {
        return kind == Kind.CATEGORIES;
    }

    public String getTitle(Context context) {
        int id;
        switch (kind) {
            case FAVORITES:
                id = R.string.favorites;
                break;
            case CATEGORIES:
                id = R.string.categories;
                break;
            case CATEGORY:
                // A single category shows its own name rather than a resource string.
                return name;
            case ALL:
            default:
                id = R.string.all_channels;
                break;
        }
        return context.getString(id);
    }

    public String getCategoryName() {
        // Yields null for every kind other than a single category.
        return kind == Kind.CATEGORY ? name : null;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof ChannelGroup && kind == ((ChannelGroup) o).kind &&
                AppUtils.areEqual(name, ((ChannelGroup) o).name);
    }

    @Override
    public int hashCode() {
        // Equal groups share kind and name, so they get the same sum; for example, ALL with a null
        // name gives 1.
        return kind.ordinal() + (name != null ? name.hashCode() : 0);
    }

    public String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("kind", kind.name());
            if (kind == Kind.CATEGORY) {
                o.put("name", name);
            }
            return o.toString();
        } catch (JSONException e) {
            ErrorReporter.getInstance();
        }
        return null;
    }

    public void writeToParcel(Parcel parcel) {
        parcel.writeInt(kind.ordinal());
        parcel.writeString(name);
    }

    private enum Kind {
        FAVORITES,
        ALL,
        CATEGORIES,
        CATEGORY
    }
}
