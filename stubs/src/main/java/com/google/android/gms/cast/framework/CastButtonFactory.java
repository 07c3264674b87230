/*
 * Stand-in for Google Play services' Cast framework (not served here): puts the Cast button in a
 * menu. The real one fills the item with a media route button; here the item shows and, when
 * chosen, connects to no device, since none is ever discovered.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null)
            throw new IllegalArgumentException("menu doesn't contain a menu item whose ID is " + menuResourceId);
        item.setVisible(true);
        return item;
    }
}
