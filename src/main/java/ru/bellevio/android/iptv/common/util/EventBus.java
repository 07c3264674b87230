package ru.bellevio.android.iptv.common.util;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands host callbacks to the fragments and dialogs that need them: an owner registers a listener
 * under an interface, and a fragment finds it through its parents, its activity or the registry.
 */
public class EventBus {
    /**
     * One process-wide list, guarded by the class lock that every method takes.
     */
    private static final List<Entry> entries = new ArrayList<>();

    private static class Entry {
        final Object owner;
        final Class<?> type;
        final Object listener;

        Entry(Object owner, Class<?> type, Object listener) {
            this.owner = owner;
            this.type = type;
            this.listener = listener;
        }
    }

    public static synchronized <T> void register(Object owner, Class<T> type, T listener) {
        // Nothing stops duplicates: the same pair registered twice is two entries, and unregister
        // removes both.
        entries.add(new Entry(owner, type, listener));
    }

    public static synchronized void unregister(Object owner, Object listener) {
        // Walks backwards, so removing an entry does not skip the one after it.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (e.owner == owner && e.listener == listener) {
                entries.remove(i);
            }
        }
    }

    /**
     * Looks first at the parent fragments and the activity, then at the listeners registered
     * under the type, those of the fragment's own hosts first, the latest first; null when none
     * is found.
     */
    public static synchronized Object findListener(Fragment fragment, Class<?> type) {
        List<Object> hosts = new ArrayList<>();
        for (Fragment f = fragment.getParentFragment(); f != null; f = f.getParentFragment()) {
            if (type.isInstance(f)) return f;
            hosts.add(f);
        }
        Object activity = fragment.getActivity();
        if (type.isInstance(activity)) return activity;
        hosts.add(activity);
        Object other = null;
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            // Needs the exact type: a listener registered under a subtype or supertype is not
            // found.
            if (e.type != type) continue;
            // An owner among the fragment's hosts wins at once; otherwise the newest match is kept
            // as the fallback.
            if (hosts.contains(e.owner)) return e.listener;
            if (other == null) other = e.listener;
        }
        return other;
    }
}
