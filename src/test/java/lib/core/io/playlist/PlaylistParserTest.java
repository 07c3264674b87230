/*
 * Feeds M3U text through PlaylistParser.parse with a handler that collects the header attributes
 * and every channel entry, then checks what was read. SAMPLE starts with a byte order mark, then a
 * header with guide, logo and catchup attributes, a blank line and three channels written in
 * different forms; PlaylistLoaderTest reuses it. A cancel check that turns true once one entry has
 * been collected shows the parser stopping with CancellationException.
 */
package lib.core.io.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import lib.core.io.playlist.errors.InvalidFormatException;

import org.junit.Test;

import ru.bellevio.android.iptv.common.ui.ChannelSink;

public class PlaylistParserTest {

    /**
     * Channel one has attributes and a name that contains a comma. Channel two has duration 0, an
     * absolute logo, an #EXTGRP group and an option line. Channel three is a bare URL line.
     */
    public static final String SAMPLE = "\uFEFF#EXTM3U url-tvg=\"http://epg.example/guide.xml\" url-logo=\"http://logos.example/img/\" catchup=\"append\" catchup-days=\"3\"\n"
            + "\n"
            + "#EXTINF:-1 tvg-id=\"one.tv\" tvg-name=\"One\" tvg-logo=\"one.png\" group-title=\"News\",One TV, HD\n"
            + "http://streams.example/one.m3u8\n"
            + "#EXTINF:0 tvg-logo=\"http://other.example/two.png\",Two\n"
            + "#EXTGRP:Movies\n"
            + "#EXTVLCOPT:http-user-agent=Test\n"
            + "http://streams.example/two.m3u8\n"
            + "http://streams.example/three.ts\n";

    /**
     * A one-slot array lets the anonymous handler store the header map; a later onHeader call
     * would replace it.
     */
    private final Map<String, String>[] header = new Map[1];
    private final List<PlaylistParser.Entry> entries = new ArrayList<>();

    private final PlaylistParser.Handler handler = new PlaylistParser.Handler() {
        @Override
        public void onHeader(Map<String, String> attributes) {
            header[0] = attributes;
        }

        @Override
        public void onChannel(PlaylistParser.Entry entry) {
            entries.add(entry);
        }
    };

    /**
     * The text is encoded as UTF-8, so the byte order mark in SAMPLE reaches the parser as three
     * bytes before #EXTM3U.
     */
    private void parse(String text, PlaylistParser.CancelCheck cancelled) throws IOException {
        PlaylistParser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                ChannelSink.create(null), handler, cancelled);
    }

    @Test
    public void readsHeaderAttributesAndChannels() throws IOException {
        parse(SAMPLE, () -> false);

        assertEquals("http://epg.example/guide.xml", header[0].get("url-tvg"));
        assertEquals("3", header[0].get("catchup-days"));
        assertEquals(3, entries.size());

        PlaylistParser.Entry one = entries.get(0);
        // Only the comma that ends the attribute list splits the line, so the name keeps its own
        // comma.
        assertEquals("One TV, HD", one.name);
        assertEquals("http://streams.example/one.m3u8", one.url);
        assertEquals(-1, one.duration);
        assertEquals("one.tv", one.getAttribute("tvg-id"));
        assertEquals("One", one.getAttribute("tvg-name"));
        assertEquals("News", one.getAttribute("group-title"));
        // Relative logos are put under the header's url-logo.
        assertEquals("http://logos.example/img/one.png", one.getAttribute("tvg-logo"));

        PlaylistParser.Entry two = entries.get(1);
        // Two's group comes from the #EXTGRP line, and its absolute logo is kept as written rather
        // than placed under url-logo.
        assertEquals(0, two.duration);
        assertEquals("Movies", two.getAttribute("group-title"));
        assertEquals("http://other.example/two.png", two.getAttribute("tvg-logo"));

        // A bare URL line is a channel named by its address.
        PlaylistParser.Entry three = entries.get(2);
        assertEquals("http://streams.example/three.ts", three.name);
        assertNull(three.getAttribute("group-title"));
    }

    @Test
    public void rejectsWhatIsNoPlaylist() throws IOException {
        // HTML, an empty text and blank lines must all raise InvalidFormatException; any other
        // exception fails the test.
        for (String text : new String[]{"<html><body>Not found</body></html>", "", "\n\n"}) {
            try {
                parse(text, () -> false);
                fail("parsed: " + text);
            } catch (InvalidFormatException expected) {
            }
        }
    }

    @Test(expected = CancellationException.class)
    public void stopsWhenCancelled() throws IOException {
        // The check turns true once the first entry has been collected, so the parse has to end
        // with CancellationException rather than finishing all three channels.
        parse(SAMPLE, () -> entries.size() == 1);
    }
}
