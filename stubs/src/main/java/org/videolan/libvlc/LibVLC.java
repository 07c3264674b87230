/*
 * Stand-in for LibVLC (org.videolan, a media engine whose native libraries can't run here): the
 * engine's instance, which the player and the renderer discoverers are made from. It loads nothing.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }
}
