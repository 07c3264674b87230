package ru.bellevio.android.iptv.common.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventBusTest {

    @Test
    public void findsTheListenerOfTheFragmentsOwnHostFirst() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        Runnable own = () -> { };
        Runnable other = () -> { };
        assertNull(EventBus.findListener(fragment, Runnable.class));

        EventBus.register(activity, Runnable.class, own);
        Object otherOwner = new Object();
        EventBus.register(otherOwner, Runnable.class, other);
        assertSame(own, EventBus.findListener(fragment, Runnable.class));

        EventBus.unregister(activity, own);
        assertSame(other, EventBus.findListener(fragment, Runnable.class));
        EventBus.unregister(this, other);
        assertSame(other, EventBus.findListener(fragment, Runnable.class));
        EventBus.unregister(otherOwner, other);
        assertNull(EventBus.findListener(fragment, Runnable.class));
    }
}
