/*
 * Keeps one static connectivity receiver, registered on the application context when the first
 * consumer arrives and unregistered when the last one leaves. On each broadcast it reads the
 * active network and passes connected or not to every consumer.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.util.Consumer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its consumers whether the device is online each time connectivity changes.
 */
public class InetReceiver extends BroadcastReceiver {

    /**
     * Copy-on-write, so onReceive can walk the list while the synchronized register and unregister
     * change it.
     */
    private static final List<Consumer<Boolean>> consumers = new CopyOnWriteArrayList<>();
    private static InetReceiver receiver;
    private static Context registeredContext;

    public static synchronized void register(Context context, Consumer<Boolean> consumer) {
        // The same consumer registered twice is kept once, so it hears each change once.
        if (!consumers.contains(consumer))
            consumers.add(consumer);
        if (receiver == null) {
            receiver = new InetReceiver();
            // Kept because unregister must use the same context the receiver was registered on.
            registeredContext = context.getApplicationContext();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // From API 33 a runtime receiver has to state whether it is exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registeredContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            else
                registeredContext.registerReceiver(receiver, filter);
        }
    }

    public static synchronized void unregister(Consumer<Boolean> consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty() && receiver != null) {
            registeredContext.unregisterReceiver(receiver);
            receiver = null;
            registeredContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // No manager or no active network counts as offline.
        boolean connected = info != null && info.isConnected();
        for (Consumer<Boolean> consumer : consumers)
            consumer.accept(connected);
    }
}
