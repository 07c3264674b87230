/*
 * Reads the stream line by line as UTF-8 and hands each channel to the handler as soon as its URL
 * line is seen. Tag lines before a URL build up pending state (attributes, name, duration and
 * group), which the URL line consumes and then clears, so tags apply only to the next channel. The
 * sink gets the header's logo base and resolves each tvg-logo, and the cancel check is asked once
 * per line.
 */
package lib.core.io.playlist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import lib.core.io.playlist.errors.InvalidFormatException;

import ru.bellevio.android.iptv.common.ui.ChannelSink;

/**
 * Reads an M3U/M3U8 playlist: the #EXTM3U header attributes (url-tvg, url-logo, catchup, ...),
 * then for each channel its #EXTINF line (duration, attributes such as tvg-id, tvg-name, tvg-logo,
 * group-title, and the name after the comma), an optional #EXTGRP group and the URL line.
 */
public class PlaylistParser {

    /** Asked before each line; true stops the parse with a CancellationException. */
    public interface CancelCheck {
        boolean isCancelled();
    }

    public interface Handler {
        void onHeader(Map<String, String> attributes);

        void onChannel(Entry entry);
    }

    public static class Entry {
        public final String name;
        public final String url;
        public final int duration;
        public final Map<String, String> attributes;

        /**
         * The map is wrapped read-only, and the parser drops its own reference to it after
         * building the entry.
         */
        Entry(String name, String url, int duration, Map<String, String> attributes) {
            this.name = name;
            this.url = url;
            this.duration = duration;
            this.attributes = Collections.unmodifiableMap(attributes);
        }

        public String getAttribute(String key) {
            return attributes.get(key);
        }
    }

    public static void parse(InputStream in, ChannelSink sink, Handler handler, CancelCheck cancelled)
            throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        boolean first = true;
        Map<String, String> info = null;
        String name = null;
        int duration = -1;
        String group = null;

        String line;
        while ((line = reader.readLine()) != null) {
            if (cancelled.isCancelled())
                throw new CancellationException();

            // A byte-order mark is stripped wherever it appears, so a mark before #EXTM3U does not
            // hide the header.
            line = line.replace("\uFEFF", "").trim();
            if (line.isEmpty())
                continue;

            // Only the first non-blank line decides the format; a first line that starts with
            // #EXTINF is accepted without a header and falls through to be parsed below.
            if (first) {
                first = false;
                if (line.startsWith("#EXTM3U")) {
                    Map<String, String> header = new LinkedHashMap<>();
                    parseAttributes(line, "#EXTM3U".length(), line.length(), header);
                    // The logo base reaches the sink before onHeader runs and before any tvg-logo
                    // is resolved.
                    sink.setLogoBase(header.get("url-logo"));
                    handler.onHeader(header);
                    continue;
                } else if (!line.startsWith("#EXTINF")) {
                    throw new InvalidFormatException("Not an M3U playlist");
                }
            }

            if (line.startsWith("#EXTINF:")) {
                info = new LinkedHashMap<>();
                // Example: #EXTINF:-1 tvg-id="a,b" group-title="News",Channel One gives params -1
                // tvg-id="a,b" group-title="News", name Channel One and duration -1, because the
                // quoted comma is skipped.
                int comma = findNameComma(line);
                String params = line.substring("#EXTINF:".length(), comma < 0 ? line.length() : comma).trim();
                // With no comma the name stays empty and is filled later from tvg-name or the URL.
                name = comma < 0 ? "" : line.substring(comma + 1).trim();
                int space = params.indexOf(' ');
                duration = parseInt(space < 0 ? params : params.substring(0, space));
                // Attribute parsing starts at the space that follows the duration.
                if (space >= 0)
                    parseAttributes(params, space, params.length(), info);
            } else if (line.startsWith("#EXTGRP:")) {
                group = line.substring("#EXTGRP:".length()).trim();
            } else if (!line.startsWith("#")) {
                // Any line not starting with # is taken as the URL; one with no #EXTINF before it
                // still yields a channel, with duration -1 and at most a group-title attribute.
                Map<String, String> attributes = info == null ? new LinkedHashMap<>() : info;
                // A #EXTGRP group fills group-title only when the #EXTINF gave none.
                if (group != null && !attributes.containsKey("group-title"))
                    attributes.put("group-title", group);
                String logo = attributes.get("tvg-logo");
                if (logo != null)
                    attributes.put("tvg-logo", sink.resolveIconUrl(logo, 0));
                // The name falls back in this order: the #EXTINF name, then tvg-name, then the URL
                // line itself.
                if (name == null || name.isEmpty())
                    name = attributes.containsKey("tvg-name") ? attributes.get("tvg-name") : line;
                handler.onChannel(new Entry(name, line, info == null ? -1 : duration, attributes));
                // The pending state is reset so this channel's tags never carry over to the next
                // one.
                info = null;
                name = null;
                duration = -1;
                group = null;
            }
        }

        // A file of only blank lines is rejected as empty, but a file with just a #EXTM3U header
        // yields no channels and no error.
        if (first)
            throw new InvalidFormatException("Empty playlist file");
    }

    /** The comma that ends the #EXTINF attributes, skipping commas inside quoted values. */
    private static int findNameComma(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Each quote toggles the state, so commas inside key="..." values are not taken as the
            // name separator.
            if (c == '"')
                quoted = !quoted;
            else if (c == ',' && !quoted)
                return i;
        }
        return -1;
    }

    /** Reads key="value" and key=value pairs; keys are lower-cased. */
    private static void parseAttributes(String s, int from, int to, Map<String, String> out) {
        int i = from;
        while (i < to) {
            while (i < to && s.charAt(i) == ' ')
                i++;
            int eq = s.indexOf('=', i);
            // With no '=' left before to, parsing stops, and trailing text without a value is
            // dropped.
            if (eq < 0 || eq >= to)
                return;
            String key = s.substring(i, eq).trim().toLowerCase();
            String value;
            // A quoted value runs to the next quote, or to the end of the range when unterminated;
            // for example, tvg-name="A B" gives A B, and i moves past the closing quote.
            if (eq + 1 < to && s.charAt(eq + 1) == '"') {
                int end = s.indexOf('"', eq + 2);
                if (end < 0 || end > to)
                    end = to;
                value = s.substring(eq + 2, end);
                i = end + 1;
            } else {
                // An unquoted value ends at the next space, so tvg-id=abc tvg-name=x gives abc for
                // tvg-id.
                int end = s.indexOf(' ', eq + 1);
                if (end < 0 || end > to)
                    end = to;
                value = s.substring(eq + 1, end);
                i = end;
            }
            // An empty key, as from a bare =x, is dropped, and a repeated key keeps its last
            // value.
            if (!key.isEmpty())
                out.put(key, value.trim());
        }
    }

    private static int parseInt(String s) {
        try {
            // A duration such as 10.5 is truncated to 10, while empty or unparsable text gives -1,
            // the same value as no duration.
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
