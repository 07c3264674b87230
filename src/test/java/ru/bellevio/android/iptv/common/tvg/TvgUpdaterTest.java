/*
 * Tests that TvgUpdater.store turns an XMLTV-style guide into per-playlist programmes and that
 * EpgInfo.load reads them back with the current programme, its progress, and replacement on a new
 * store. time, programme and store build the document. store wraps its body in a tv root that
 * declares only the "news" channel and passes it as UTF-8 bytes.
 */
package ru.bellevio.android.iptv.common.tvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import epg.core.data.model.Program;

@RunWith(RobolectricTestRunner.class)
public class TvgUpdaterTest {

    /**
     * Formats with a numeric zone offset, so the same instant can be written in different zones.
     */
    private static String time(long millis, String zone) {
        // The pattern has seconds but no milliseconds, so callers must round their times to whole
        // seconds for an exact round trip.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(new Date(millis));
    }

    private static String programme(String channel, long start, long stop, String title) {
        // start is written in GMT+01:00 and stop in UTC, so the parser must honour each offset to
        // get back the original instants.
        return "<programme start=\"" + time(start, "GMT+01:00") + "\" stop=\"" + time(stop, "UTC")
                + "\" channel=\"" + channel + "\"><title lang=\"en\">" + title + "</title>"
                + "<category>News</category><category>Talk</category></programme>";
    }

    private static void store(Context context, long playlistId, String body) {
        TvgUpdater.store(context, playlistId, new ByteArrayInputStream(
                ("<?xml version=\"1.0\"?><tv><channel id=\"news\"><display-name>News</display-name></channel>"
                        + body + "</tv>").getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void guideIsParsedIntoProgrammesWithTimes() {
        Context context = RuntimeEnvironment.getApplication();
        // Truncated to whole seconds because the time format drops milliseconds; start and end
        // then compare exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // Headlines starts 15 minutes before now, so it is the programme on air when loaded.
        long start = now - 15 * 60000L;
        // The "sport" programme belongs to another channel and must not appear when "news" is
        // loaded.
        store(context, 1, programme("news", start, start + 60 * 60000L, "Headlines")
                + programme("news", start + 60 * 60000L, start + 90 * 60000L, "Weather")
                + programme("sport", start, start + 60 * 60000L, "Match"));

        EpgInfo epg = EpgInfo.load(context, 1, "news");
        Program current = epg.getCurrentProgramme();
        assertEquals("Headlines", current.getTitle());
        assertEquals(start, current.getStartTime());
        assertEquals(start + 60 * 60000L, current.getEndTime());

        epg.updateTime(start + 45 * 60000L);
        // Progress is in thousandths: 45 minutes into a 60-minute programme gives 45 / 60 * 1000 =
        // 750.
        assertEquals(750, epg.getProgress());
        epg.updateTime(start + 75 * 60000L);
        // 75 minutes after start falls in Weather's slot of 60 to 90 minutes, so the current
        // programme moves on.
        assertEquals("Weather", epg.getCurrentProgramme().getTitle());

        // A new guide replaces the playlist's programmes; other playlists keep theirs.
        store(context, 2, programme("news", start, start + 60 * 60000L, "Other"));
        // An empty body for playlist 1 leaves that playlist with no programmes at all.
        store(context, 1, "");
        assertTrue(EpgInfo.load(context, 1, "news").isEmpty());
        // Playlist 2 still has its own copy of the news programme.
        assertEquals("Other", EpgInfo.load(context, 2, "news").getCurrentProgramme().getTitle());
    }

    @Test
    public void noProgrammeInAGapOrWithoutGuide() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // The only programme starts a minute from now, so now falls in a gap before it.
        store(context, 3, programme("news", now + 60000L, now + 120000L, "Later"));
        EpgInfo epg = EpgInfo.load(context, 3, "news");
        assertNull(epg.getCurrentProgramme());
        // With no current programme, progress is 0 rather than an error.
        assertEquals(0, epg.getProgress());
        // A null channel id loads an empty guide.
        assertTrue(EpgInfo.load(context, 3, null).isEmpty());
    }
}
