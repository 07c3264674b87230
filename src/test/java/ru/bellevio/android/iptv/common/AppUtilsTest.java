package ru.bellevio.android.iptv.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.function.Predicate;

import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.util.SelectionState;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilsTest {

    @Test
    public void selectionStateCountsMatchingRows() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"favorite"});
        for (int f : new int[]{1, 0, 1}) cursor.addRow(new Object[]{f});
        Predicate<Cursor> favorite = c -> c.getInt(0) == 1;
        assertEquals(SelectionState.FULL, AppUtils.getSelectionState(cursor, Arrays.asList(0, 2), favorite));
        assertEquals(SelectionState.PARTIAL, AppUtils.getSelectionState(cursor, Arrays.asList(0, 1), favorite));
        assertEquals(SelectionState.EMPTY, AppUtils.getSelectionState(cursor, Arrays.asList(1), favorite));
    }

    @Test
    public void localFilesNeedingPermission() {
        assertTrue(AppUtils.isFilePath("/sdcard/tv.m3u"));
        assertFalse(AppUtils.isFilePath("file:///sdcard/tv.m3u"));
        assertTrue(AppUtils.isLocalFile("file:///sdcard/tv.m3u"));
        assertFalse(AppUtils.isLocalFile("file:///android_asset/tv.m3u"));
        assertFalse(AppUtils.isLocalFile("https://playlists.example/tv.m3u8"));
    }

    @Test(expected = MalformedURLException.class)
    public void relativeAddressIsMalformed() throws Exception {
        AppUtils.parseUrl("playlists.example/tv.m3u8");
    }

    @Test
    public void currentItemIsPlaying() {
        StreamItem item = new StreamItem(Uri.parse("http://a/1"), null);
        AppContainer.getInstance().setCurrentItem(item);
        assertTrue(AppContainer.getInstance().isPlaying(new StreamItem(Uri.parse("http://a/1"), null)));
        assertFalse(AppContainer.getInstance().isPlaying(new StreamItem(Uri.parse("http://a/2"), null)));
        AppContainer.getInstance().setCurrentItem(null);
    }
}
