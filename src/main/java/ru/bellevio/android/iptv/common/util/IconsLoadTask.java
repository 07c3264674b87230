/*
 * Gathers the logo addresses of all channels on a background thread and asks the logo loader to
 * fetch each distinct one, returning how many addresses it handed over.
 */
package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.HashSet;
import java.util.Set;

import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.ui.ChannelLogoLoader;

/**
 * Fetches the icons of all channels into the image cache, once the icon files may be read.
 */
public class IconsLoadTask extends AsyncTask<Activity, Void, Integer> {

    @Override
    protected Integer doInBackground(Activity... activities) {
        // The first activity passed serves only for its application context.
        Context context = activities[0].getApplicationContext();
        // A set, so a logo shared by several channels is fetched once.
        Set<String> urls = new HashSet<>();
        try (Cursor c = context.getContentResolver().query(ChannelsProvider.getInstance().getChannelsUri(),
                new String[]{"logo"}, "logo IS NOT NULL", null, null)) {
            // A null cursor leaves the set empty, and the task returns 0.
            while (c != null && c.moveToNext()) {
                urls.add(c.getString(0));
            }
        }
        for (String url : urls) {
            ChannelLogoLoader.getImageLoader(context).load(url).fetch();
        }
        return urls.size();
    }
}
