/*
 * Stand-in for Google Play services' Cast framework (not served here): the app's class, named in the
 * manifest, that gives the Cast options.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List getAdditionalSessionProviders(Context context);
}
