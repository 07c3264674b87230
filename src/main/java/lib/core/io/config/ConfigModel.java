package lib.core.io.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The sections of a configuration file: one map of column values per exported row.
 */
public class ConfigModel {

    /**
     * The getters return these live lists, which ConfigParser fills in place.
     */
    private final List<Map<String, String>> playlists = new ArrayList<>();
    private final List<Map<String, String>> categories = new ArrayList<>();
    private final List<Map<String, String>> channels = new ArrayList<>();
    private final List<Map<String, String>> favorites = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    public List<Map<String, String>> getPlaylists() {
        return playlists;
    }

    public List<Map<String, String>> getCategories() {
        return categories;
    }

    public List<Map<String, String>> getChannels() {
        return channels;
    }

    public List<Map<String, String>> getFavorites() {
        return favorites;
    }

    /**
     * Codes of non-critical problems met while parsing.
     */
    public List<String> getMessages() {
        return messages;
    }
}
