package ru.bellevio.android.iptv.common.util;

/**
 * How many of the selected rows have a property: none, some or all.
 */
public enum SelectionState {
    EMPTY,
    /**
     * Some of the selected rows have the property, but not all of them.
     */
    PARTIAL,
    FULL
}
