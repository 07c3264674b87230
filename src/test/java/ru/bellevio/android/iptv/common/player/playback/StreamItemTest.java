package ru.bellevio.android.iptv.common.player.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StreamItemTest {

    private static ChannelInfo channel(String url) {
        return new ChannelInfo(7, 2, "key7", "News", 5, "Info", true, "http://logo", url, "news.tv",
                "UA", "http://ref", new PlayerSettings(PlayerSettings.CodecMode.SOFTWARE,
                PlayerSettings.CodecMode.HARDWARE, PlayerSettings.AspectRatio.CROP, 150, 1, 2));
    }

    @Test
    public void intentRoundTripKeepsChannelAndSettings() {
        StreamItem item = new StreamItem(Uri.parse("http://host/live.ts"), channel("http://host/live.ts"), 30L);
        Intent intent = new Intent();
        item.writeToIntent(intent);
        StreamItem read = StreamItem.fromIntent(intent, RuntimeEnvironment.getApplication());
        assertEquals(item, read);
        ChannelInfo c = read.getChannel();
        assertEquals("News", c.getName());
        assertEquals(5, c.getNumber());
        assertTrue(c.getCategoryId());
        assertEquals("UA", c.getUserAgent());
        assertEquals(PlayerSettings.CodecMode.SOFTWARE, c.getSettings().getCodec(false));
        assertEquals(PlayerSettings.CodecMode.HARDWARE, c.getSettings().getCodec(true));
        assertEquals(PlayerSettings.AspectRatio.CROP, c.getSettings().getAspectRatio());
        assertEquals(150, c.getSettings().getScale());
        assertNull(StreamItem.fromIntent(new Intent(), RuntimeEnvironment.getApplication()));
    }

    @Test
    public void urlSchemesResolveAndBlock() {
        assertNull(UrlSchemes.resolve(null, null, channel(" ")));
        StreamItem file = UrlSchemes.resolve(null, null, channel("/sdcard/a.ts"));
        assertEquals("file", file.getUri().getScheme());
        assertTrue(UrlSchemes.isBlocked(UrlSchemes.resolve(null, null, channel("http://API.SkySignal.tv/x"))));
        assertFalse(UrlSchemes.isBlocked(file));
        assertTrue(UrlSchemes.isHttp("HTTPS"));
    }
}
