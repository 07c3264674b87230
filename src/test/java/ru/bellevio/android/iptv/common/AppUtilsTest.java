/*
 * Checks two AppUtils helpers: the selection state of chosen cursor rows under a predicate, and
 * the rejection of an address that has no scheme.
 */
package ru.bellevio.android.iptv.common;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.function.Predicate;

import ru.bellevio.android.iptv.common.util.SelectionState;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void selectionStateCountsMatchingRows() {
        // Rows 0 and 2 are favorites and row 1 is not. Picking 0 and 2 gives FULL, 0 and 1 gives
        // PARTIAL, and 1 alone gives EMPTY, so only the listed positions are counted.
        MatrixCursor cursor = new MatrixCursor(new String[]{"favorite"});
        for (int f : new int[]{1, 0, 1}) cursor.addRow(new Object[]{f});
        Predicate<Cursor> favorite = c -> c.getInt(0) == 1;
        assertEquals(SelectionState.FULL, AppUtils.getSelectionState(cursor, Arrays.asList(0, 2), favorite));
        assertEquals(SelectionState.PARTIAL, AppUtils.getSelectionState(cursor, Arrays.asList(0, 1), favorite));
        assertEquals(SelectionState.EMPTY, AppUtils.getSelectionState(cursor, Arrays.asList(1), favorite));
    }

    @Test(expected = MalformedURLException.class)
    public void relativeAddressIsMalformed() throws Exception {
        // With no scheme the text is not an absolute URL, and parseUrl throws instead of accepting
        // it.
        AppUtils.parseUrl("playlists.example/tv.m3u8");
    }
}
