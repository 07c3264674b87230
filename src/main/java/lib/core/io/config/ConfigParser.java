/*
 * Parses the whole stream into a DOM, checks the root tag and its version attribute, then fills a
 * new ConfigModel from four named sections. Each failed check throws ConfigParseException carrying
 * one of the error codes, while XML syntax and read errors come out as SAXException or
 * IOException.
 */
package lib.core.io.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the XML written by config.ConfigExporter: a root tag with a version, and one section per
 * table whose child elements carry the row's columns as attributes.
 */
public class ConfigParser {

    public static final String ROOT_TAG = "iptv-config";
    public static final int VERSION = 1;

    public static final String ERROR_WRONG_ROOT_TAG = "ERROR_WRONG_ROOT_TAG";
    public static final String ERROR_UNKNOWN_VERSION = "ERROR_UNKNOWN_VERSION";
    public static final String ERROR_NEWER_CONFIG_VERSION = "ERROR_NEWER_CONFIG_VERSION";

    public ConfigModel parse(InputStream is)
            throws ConfigParseException, IOException, SAXException, ParserConfigurationException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        Element root = document.getDocumentElement();
        if (!ROOT_TAG.equals(root.getTagName())) {
            throw new ConfigParseException(ERROR_WRONG_ROOT_TAG);
        }
        int version;
        try {
            // A missing version attribute reads as an empty string, which fails to parse and is
            // reported as an unknown version.
            version = Integer.parseInt(root.getAttribute("version"));
        } catch (NumberFormatException e) {
            throw new ConfigParseException(ERROR_UNKNOWN_VERSION);
        }
        // The upper bound is checked first, so version 2 gets the newer-version code, while 0 or a
        // negative number gets the unknown-version code.
        if (version > VERSION) {
            throw new ConfigParseException(ERROR_NEWER_CONFIG_VERSION);
        }
        if (version < 1) {
            throw new ConfigParseException(ERROR_UNKNOWN_VERSION);
        }

        ConfigModel model = new ConfigModel();
        // Sections are read independently, and a section that is absent leaves its list empty.
        readSection(root, "playlists", model.getPlaylists());
        readSection(root, "categories", model.getCategories());
        readSection(root, "channels", model.getChannels());
        readSection(root, "favorites", model.getFavorites());
        return model;
    }

    private static void readSection(Element root, String name, List<Map<String, String>> rows) {
        // getElementsByTagName searches all descendants in document order, so only the first
        // element with this name anywhere under the root is read, and any later one is ignored.
        NodeList sections = root.getElementsByTagName(name);
        if (sections.getLength() == 0) {
            return;
        }
        NodeList children = sections.item(0).getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Whitespace text and comments between rows are skipped, so only elements become rows.
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            NamedNodeMap attributes = child.getAttributes();
            // Each row maps attribute names to values in the order the DOM's attribute map lists
            // them; for example, <channel name="A" url="u"/> gives name=A and url=u.
            Map<String, String> row = new LinkedHashMap<>();
            for (int j = 0; j < attributes.getLength(); j++) {
                Node attribute = attributes.item(j);
                row.put(attribute.getNodeName(), attribute.getNodeValue());
            }
            rows.add(row);
        }
    }
}
