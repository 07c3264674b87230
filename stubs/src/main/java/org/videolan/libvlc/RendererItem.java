/*
 * Stand-in for LibVLC (not rebuilt here): a renderer, a device on the network that a player can
 * send its stream to.
 */
package org.videolan.libvlc;

public class RendererItem {
    public final String name;
    public final String displayName;

    RendererItem(String name) {
        this.name = name;
        this.displayName = name;
    }
}
