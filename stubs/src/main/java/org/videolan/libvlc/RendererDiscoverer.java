/*
 * Stand-in for LibVLC (not rebuilt here): finds renderers on the network. A renderer is a device,
 * so it finds none by itself: showRenderer(name) is this stand-in's own call that puts a renderer
 * with that name on the network (null takes it off), and the started discoverers report it as the
 * real ones report what they find.
 */
package org.videolan.libvlc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RendererDiscoverer {

    public static class Description {
        public final String name;

        Description(String name) {
            this.name = name;
        }
    }

    public static class Event {
        public static final int ItemAdded = 0x502;
        public static final int ItemDeleted = 0x503;

        public final int type;
        private final RendererItem item;

        Event(int type, RendererItem item) {
            this.type = type;
            this.item = item;
        }

        public RendererItem getItem() {
            return item;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private static final List<RendererDiscoverer> started = new CopyOnWriteArrayList<>();
    private static RendererItem shown;
    private EventListener listener;

    public RendererDiscoverer(LibVLC libVlc, String name) {
    }

    public static Description[] list(LibVLC libVlc) {
        // A fixed list here; LibVLC lists the discoverers its loaded modules provide.
        return new Description[] { new Description("microdns_renderer") };
    }

    public static void showRenderer(String name) {
        RendererItem old = shown;
        shown = name != null ? new RendererItem(name) : null;
        for (RendererDiscoverer discoverer : started) {
            if (old != null)
                discoverer.report(Event.ItemDeleted, old);
            discoverer.report(Event.ItemAdded, shown);
        }
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public boolean start() {
        started.add(this);
        report(Event.ItemAdded, shown);
        // Always true here; LibVLC gives false when the discoverer fails to start.
        return true;
    }

    public void stop() {
        started.remove(this);
    }

    private void report(int type, RendererItem item) {
        if (item != null && listener != null)
            listener.onEvent(new Event(type, item));
    }
}
