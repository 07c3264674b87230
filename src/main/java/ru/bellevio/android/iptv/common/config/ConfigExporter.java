/*
 * Collects provider cursors into one in-memory DOM and then serialises it. The constructor makes
 * the root element with the parser's version. Each write call appends one section, in call order,
 * filled by writeSection. save writes the whole document as indented XML, so every write call must
 * come before it.
 */
package ru.bellevio.android.iptv.common.config;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lib.core.io.config.ConfigParser;

/**
 * Builds the configuration XML that lib.core.io.config.ConfigParser reads: each provider row
 * becomes an element whose attributes are its non-null columns.
 */
public class ConfigExporter {

    private final Document document;
    private final Element root;

    public ConfigExporter() throws ParserConfigurationException {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        root = document.createElement(ConfigParser.ROOT_TAG);
        root.setAttribute("version", String.valueOf(ConfigParser.VERSION));
        document.appendChild(root);
    }

    public void writePlaylists(Cursor cursor) {
        writeSection(cursor, "playlists", "playlist");
    }

    public void writeCategories(Cursor cursor) {
        writeSection(cursor, "categories", "category");
    }

    /**
     * The timestamp is written only when withTimestamp is set.
     */
    public void writeChannels(Cursor cursor, long timestamp, boolean withTimestamp) {
        Element section = writeSection(cursor, "channels", "channel");
        if (withTimestamp) {
            section.setAttribute("timestamp", String.valueOf(timestamp));
        }
    }

    public void writeFavorites(Cursor cursor) {
        writeSection(cursor, "favorites", "favorite");
    }

    private Element writeSection(Cursor cursor, String name, String rowName) {
        Element section = document.createElement(name);
        root.appendChild(section);
        String[] columns = cursor.getColumnNames();
        // moveToNext starts from the cursor's current position, so a fresh cursor is expected. The
        // cursor is neither rewound nor closed here; that is left to the caller.
        while (cursor.moveToNext()) {
            Element row = document.createElement(rowName);
            for (int i = 0; i < columns.length; i++) {
                int type = cursor.getType(i);
                // Null and blob columns are left out, so a missing attribute stands for null.
                // Other types are written through getString, for example an integer 5 as "5".
                if (type != Cursor.FIELD_TYPE_NULL && type != Cursor.FIELD_TYPE_BLOB) {
                    row.setAttribute(columns[i], cursor.getString(i));
                }
            }
            section.appendChild(row);
        }
        return section;
    }

    /**
     * Writes to a content Uri through the resolver, or to the file of a Uri without a scheme.
     */
    public boolean save(ContentResolver resolver, Uri uri) {
        // A Uri without a scheme, such as one parsed from "/sdcard/config.xml", is written as a
        // plain file path. In either case try-with-resources closes the stream.
        try (OutputStream os = uri.getScheme() == null
                ? new FileOutputStream(uri.getPath())
                : resolver.openOutputStream(uri)) {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(os));
            return true;
        } catch (Exception e) {
            // Any failure while opening the stream or transforming the document comes back only as
            // false.
            return false;
        }
    }
}
