package ru.bellevio.android.iptv.common.player.libvlc;

/**
 * Finds LibVLC renderers (cast devices) on the network. LibVLC is not part of this build, so
 * none is ever found.
 */
public final class RendererDiscovery {

    private static final RendererDiscovery INSTANCE = new RendererDiscovery();

    private Object renderer;

    private RendererDiscovery() {
    }

    public static RendererDiscovery getInstance() {
        return INSTANCE;
    }

    /**
     * The renderer playback goes to, or null to play on this device.
     */
    public Object getRenderer() {
        return renderer;
    }
}
