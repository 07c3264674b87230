/*
 * Checks ChannelGroup's conversions: JSON round trips for four groups, null for unreadable or
 * incomplete JSON, Parcel round trips of two groups written one after the other, and the mapping
 * from a legacy category name and favorites flag.
 */
package ru.bellevio.android.iptv.common.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelGroupTest {

    @Test
    public void jsonKeepsKindAndNameAndBadJsonGivesNull() {
        for (ChannelGroup g : new ChannelGroup[]{ChannelGroup.all(), ChannelGroup.favorites(),
                ChannelGroup.categories(), ChannelGroup.category("News")}) {
            assertEquals(g, ChannelGroup.fromJson(g.toJson()));
        }
        assertEquals("News", ChannelGroup.fromJson(ChannelGroup.category("News").toJson()).getCategoryName());
        assertNull(ChannelGroup.fromJson(null));
        // A truncated object, an unknown kind, and a category kind with no name all give null
        // rather than throwing.
        assertNull(ChannelGroup.fromJson("{"));
        assertNull(ChannelGroup.fromJson("{\"kind\":\"OTHER\"}"));
        assertNull(ChannelGroup.fromJson("{\"kind\":\"CATEGORY\"}"));
    }

    @Test
    public void parcelRoundTrip() {
        Parcel parcel = Parcel.obtain();
        ChannelGroup.category("Sport").writeToParcel(parcel);
        ChannelGroup.favorites().writeToParcel(parcel);
        // Rewinding to 0 reads the groups back from the same parcel in the order they were
        // written.
        parcel.setDataPosition(0);
        assertEquals(ChannelGroup.category("Sport"), ChannelGroup.fromParcel(parcel));
        assertEquals(ChannelGroup.favorites(), ChannelGroup.fromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void legacyMapping() {
        // The favorites flag wins over the name. With neither a name nor the flag, the result is
        // the all-channels group.
        assertEquals(ChannelGroup.favorites(), ChannelGroup.fromLegacy("A", true));
        assertEquals(ChannelGroup.all(), ChannelGroup.fromLegacy(null, false));
        assertEquals(ChannelGroup.category("A"), ChannelGroup.fromLegacy("A", false));
    }
}
