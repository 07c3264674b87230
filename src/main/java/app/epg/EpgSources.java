package app.epg;

import android.content.Context;
import android.database.Cursor;

import ru.bellevio.android.iptv.common.provider.ChannelsProvider;

/**
 * The guide sources by playlist id: the address of the XMLTV guide each playlist names.
 */
public class EpgSources {

    private static EpgSources instance;

    private final Context context;

    private EpgSources(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context, not the caller's, so the single shared instance never holds
     * an activity alive.
     */
    public static synchronized EpgSources getInstance(Context context) {
        if (instance == null)
            instance = new EpgSources(context.getApplicationContext());
        return instance;
    }

    /** The guide address of the playlist, or null when it names none. */
    public String get(long sourceId) {
        String url = null;
        // Only the first row is read; a missing playlist or a null cursor gives null.
        Cursor c = context.getContentResolver().query(ChannelsProvider.getInstance().getPlaylistUri(sourceId),
                new String[]{"tvg_url"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst())
                url = c.getString(0);
            c.close();
        }
        return url;
    }
}
