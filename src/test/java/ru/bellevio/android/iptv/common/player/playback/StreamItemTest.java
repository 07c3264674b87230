/*
 * Checks how UrlSchemes turns a channel's URL into a stream item and sorts it as blocked or not,
 * using one channel whose only varying field is the URL.
 */
package ru.bellevio.android.iptv.common.player.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamItemTest {

    /**
     * Builds the same channel each time and changes only the URL, so each assertion shows how that
     * URL alone is treated.
     */
    private static ChannelInfo channel(String url) {
        return new ChannelInfo(7, 2, "key7", "News", 5, "Info", true, null, url, "news.tv", null, null,
                new PlayerSettings(PlayerSettings.CodecMode.AUTO, PlayerSettings.CodecMode.AUTO,
                PlayerSettings.AspectRatio.BEST_FIT, 100, -1, -1));
    }

    @Test
    public void urlSchemesResolveAndBlock() {
        // A URL of a single space resolves to null, not to an item.
        assertNull(UrlSchemes.resolve(null, null, channel(" ")));
        StreamItem file = UrlSchemes.resolve(null, null, channel("/sdcard/a.ts"));
        assertEquals("file", file.getUri().getScheme());
        // The blocked host is written in mixed case here and is still expected to be blocked.
        assertTrue(UrlSchemes.isBlocked(UrlSchemes.resolve(null, null, channel("http://API.SkySignal.tv/x"))));
        assertFalse(UrlSchemes.isBlocked(file));
        // isHttp takes a bare scheme name and is expected to match it in upper case.
        assertTrue(UrlSchemes.isHttp("HTTPS"));
    }
}
