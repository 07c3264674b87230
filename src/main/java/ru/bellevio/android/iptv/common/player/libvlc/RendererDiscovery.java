/*
 * Keeps one instance, started with the playback service, that listens for Cast sessions. When a
 * session starts it creates and starts one LibVLC discoverer for each discovery service LibVLC
 * lists, and collects the renderers they report. getRenderer matches those renderers to the
 * session's device name. When the session device's renderer is added or removed, or a session ends
 * while any renderer was known, the current LibVLC engine opens its stream again. start must run
 * before session events arrive, since they use the service it stores.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import com.google.android.gms.cast.framework.CastSession;

import org.videolan.libvlc.RendererDiscoverer;
import org.videolan.libvlc.RendererItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.bellevio.android.iptv.common.chromecast.CastSessionListener;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;

/**
 * Finds LibVLC renderers (cast devices) on the network while a Cast session is up, and gives the
 * one of the session's device; the LibVLC engine moves its stream when that renderer comes or goes.
 */
public final class RendererDiscovery implements RendererDiscoverer.EventListener {

    private static final RendererDiscovery INSTANCE = new RendererDiscovery();

    /**
     * Copy-on-write lists let getRenderer and stopDiscovery iterate while discoverer events add or
     * remove entries.
     */
    private final List<RendererDiscoverer> discoverers = new CopyOnWriteArrayList<>();
    private final List<RendererItem> renderers = new CopyOnWriteArrayList<>();
    private ChromecastService chromecastService;
    private PlaybackService service;

    private final CastSessionListener sessionListener = new CastSessionListener() {
        @Override
        protected void onSessionStarted(CastSession session) {
            // A session already being searched is not searched twice.
            if (!discoverers.isEmpty())
                return;
            for (RendererDiscoverer.Description description : RendererDiscoverer.list(LibVlcPlayer.getLibVlc(service))) {
                RendererDiscoverer discoverer = new RendererDiscoverer(LibVlcPlayer.getLibVlc(service), description.name);
                discoverer.setEventListener(RendererDiscovery.this);
                discoverers.add(discoverer);
                discoverer.start();
            }
        }

        @Override
        protected void onSessionEnded() {
            // Read before stopDiscovery clears the list; the engine only reopens if a renderer was
            // known, since only then could it have been sending to one.
            boolean found = !renderers.isEmpty();
            stopDiscovery();
            if (found)
                onRendererChanged();
        }
    };

    private RendererDiscovery() {
    }

    public static RendererDiscovery getInstance() {
        return INSTANCE;
    }

    /**
     * Follows the app's Cast sessions, from the playback service's start to its end.
     */
    public void start(PlaybackService service) {
        this.service = service;
        chromecastService = ChromecastService.getInstance(service);
        chromecastService.addListener(sessionListener, true);
    }

    public void stop() {
        chromecastService.removeListener(sessionListener);
        stopDiscovery();
    }

    private void stopDiscovery() {
        for (RendererDiscoverer discoverer : discoverers)
            discoverer.stop();
        // Both lists are emptied, so getRenderer returns null until a new session finds renderers.
        discoverers.clear();
        renderers.clear();
    }

    @Override
    public void onEvent(RendererDiscoverer.Event event) {
        if (event.type == RendererDiscoverer.Event.ItemAdded)
            renderers.add(event.getItem());
        else if (event.type == RendererDiscoverer.Event.ItemDeleted)
            renderers.remove(event.getItem());
        // Only the session device's renderer matters: other devices are listed but do not reopen
        // the stream.
        if (event.getItem().displayName.equals(chromecastService.getDeviceName()))
            onRendererChanged();
    }

    private void onRendererChanged() {
        // Only the LibVLC engine plays to renderers, so any other engine is left alone.
        if (service.getPlayer() instanceof LibVlcPlayer)
            ((LibVlcPlayer) service.getPlayer()).onRendererChanged();
    }

    /**
     * The renderer playback goes to, or null to play on this device.
     */
    public RendererItem getRenderer() {
        // Before start there is no device name, and no renderer name equals null, so the stream
        // plays on this device.
        String device = chromecastService != null ? chromecastService.getDeviceName() : null;
        for (RendererItem renderer : renderers)
            if (renderer.displayName.equals(device))
                return renderer;
        return null;
    }
}
