package ru.bellevio.android.iptv.common.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChannelGroupTest {

    @Test
    public void jsonRoundTripKeepsKindAndName() {
        for (ChannelGroup g : new ChannelGroup[]{ChannelGroup.all(), ChannelGroup.favorites(),
                ChannelGroup.categories(), ChannelGroup.category("News")}) {
            assertEquals(g, ChannelGroup.fromJson(g.toJson()));
        }
        assertEquals("News", ChannelGroup.fromJson(ChannelGroup.category("News").toJson()).getCategoryName());
    }

    @Test
    public void badJsonGivesNull() {
        assertNull(ChannelGroup.fromJson(null));
        assertNull(ChannelGroup.fromJson("{"));
        assertNull(ChannelGroup.fromJson("{\"kind\":\"OTHER\"}"));
        assertNull(ChannelGroup.fromJson("{\"kind\":\"CATEGORY\"}"));
    }

    @Test
    public void parcelRoundTrip() {
        Parcel parcel = Parcel.obtain();
        ChannelGroup.category("Sport").writeToParcel(parcel);
        ChannelGroup.favorites().writeToParcel(parcel);
        parcel.setDataPosition(0);
        assertEquals(ChannelGroup.category("Sport"), ChannelGroup.fromParcel(parcel));
        assertEquals(ChannelGroup.favorites(), ChannelGroup.fromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void equalityAndLegacyMapping() {
        assertEquals(ChannelGroup.category("A").hashCode(), ChannelGroup.category("A").hashCode());
        assertNotEquals(ChannelGroup.category("A"), ChannelGroup.category("B"));
        assertNotEquals(ChannelGroup.all(), ChannelGroup.favorites());
        assertEquals(ChannelGroup.favorites(), ChannelGroup.fromLegacy("A", true));
        assertEquals(ChannelGroup.all(), ChannelGroup.fromLegacy(null, false));
        assertEquals(ChannelGroup.category("A"), ChannelGroup.fromLegacy("A", false));
    }

    @Test
    public void titleComesFromResourcesOrName() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertEquals("Favorites", ChannelGroup.favorites().getTitle(context));
        assertEquals("All channels", ChannelGroup.all().getTitle(context));
        assertEquals("Kids", ChannelGroup.category("Kids").getTitle(context));
    }
}
