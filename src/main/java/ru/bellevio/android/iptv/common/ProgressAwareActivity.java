package ru.bellevio.android.iptv.common;

/**
 * An activity told when the content of its screen has loaded (or turned out empty).
 */
public interface ProgressAwareActivity {

    void setContentLoaded(boolean loaded);
}
