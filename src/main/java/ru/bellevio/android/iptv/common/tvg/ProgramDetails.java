/*
 * Carries one guide programme for the details sheet: the base programme's times, title and id,
 * plus subtitle, description, icon address and categories. It flattens itself into a Parcel so it
 * can ride in a fragment's arguments. writeToParcel and CREATOR must stay in step, because the
 * creator reads the fields back in exactly the order they were written.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import epg.core.data.model.Program;

/**
 * One programme as the details sheet shows it; it travels in the sheet's arguments.
 */
public class ProgramDetails extends Program implements Parcelable {

    private final String subtitle;
    private final String description;
    private final String iconUrl;
    private final List<String> categories;

    public ProgramDetails(String title, String subtitle, String description, long startTime, long endTime,
                          long id, String iconUrl, List<String> categories) {
        super(startTime, endTime, title, id);
        this.subtitle = subtitle;
        this.description = description;
        this.iconUrl = iconUrl;
        // A null list becomes an empty one, so getCategories never returns null.
        this.categories = categories != null ? categories : new ArrayList<String>();
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public List<String> getCategories() {
        return categories;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format: title, subtitle, description, start, end, id, icon,
        // categories; CREATOR reads the same sequence.
        dest.writeString(getTitle());
        dest.writeString(subtitle);
        dest.writeString(description);
        dest.writeLong(getStartTime());
        dest.writeLong(getEndTime());
        dest.writeLong(getId());
        dest.writeString(iconUrl);
        dest.writeStringList(categories);
    }

    public static final Creator<ProgramDetails> CREATOR = new Creator<ProgramDetails>() {
        @Override
        public ProgramDetails createFromParcel(Parcel in) {
            // Values are read in the written order, which is also the constructor's parameter
            // order, so each read lands on its own field.
            return new ProgramDetails(in.readString(), in.readString(), in.readString(), in.readLong(),
                    in.readLong(), in.readLong(), in.readString(), in.createStringArrayList());
        }

        @Override
        public ProgramDetails[] newArray(int size) {
            return new ProgramDetails[size];
        }
    };
}
