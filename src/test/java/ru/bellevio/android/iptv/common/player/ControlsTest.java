package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import epg.core.data.model.Program;

import free.shams.tv.R;
import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.CategoriesSelectorFragment;
import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.catchup.CatchupInfo;
import ru.bellevio.android.iptv.common.player.launcher.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.progress.ProgressState;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.tvg.EpgInfo;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.net.dalsavik.tv.ChannelsActivity;
import ru.net.dalsavik.tv.ChannelsActivityTest;

/**
 * The player's controls from the app's start: the sample playlist loaded, a channel tapped, then
 * what the user does on the player screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class ControlsTest {

    private Application app;
    private PlaybackService service;
    private VideoActivity player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PlaybackServiceTest.useNetworkDecoder();
        service = Robolectric.setupService(PlaybackService.class);
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    /** Starts the app, taps the row of the channel in "All channels" and waits until it plays. */
    private VideoActivity play(int row) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("categories_appearance", "tabs").commit();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        ChannelsActivity main = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        ChannelsActivityTest.settle();
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        ChannelsActivityTest.settle();
        RecyclerView list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ChannelsRecyclerFragment && f.isResumed() && f.getUserVisibleHint())
                list = ((ChannelsRecyclerFragment) f).getRecyclerView();
        layout(list);
        list.getChildAt(row).performClick();
        ChannelsActivityTest.settle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        playing();
        return player;
    }

    private void playing() throws Exception {
        PlayerTest.playing(app, service, player);
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 4000);
    }

    private String playingName() {
        return service.getCurrentItem().getChannel().getName();
    }

    private void key(int code) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void touch(int action, float x, float y) {
        player.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void swipe(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private MediaControllerFragment controls() {
        return (MediaControllerFragment) player.getSupportFragmentManager().findFragmentById(R.id.player_ui_container);
    }

    private boolean barShown() {
        return player.findViewById(R.id.control_bar).isShown();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void controlsHideAfterTheTimeoutAndATapBringsThemBack() throws Exception {
        play(0);
        assertTrue(barShown());
        assertEquals("1. News 24", text(player.findViewById(R.id.title)));
        // The live bar places the wall clock in the programme on air.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ProgressBar live = player.findViewById(R.id.mediacontroller_progress);
        assertTrue(live.isShown() && live.getProgress() > 0 && live.getProgress() < live.getMax());
        player.findViewById(R.id.pause).performClick();
        PlaybackServiceTest.runHost(app, () -> service.getPlayer().getState() == BasePlayerEngine.State.PAUSED);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        playing();
        player.findViewById(R.id.next).performClick();
        ChannelsActivityTest.settle();
        playing();
        assertEquals("World Report", playingName());
        // The bar follows the new channel's programme.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(player.findViewById(R.id.time_description)).endsWith(text(player.findViewById(R.id.time_end))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(barShown());
        touch(MotionEvent.ACTION_DOWN, 640, 300);
        touch(MotionEvent.ACTION_UP, 640, 300);
        assertTrue(barShown());
    }

    @Test
    public void hiddenProgressClearsTheTimes() throws Exception {
        play(0);
        MediaControllerView view = player.findViewById(R.id.controller_view);
        view.updateProgress(new ProgressState(false, false, 0, 0, "3:00 AM", "4:00 AM", null));
        assertEquals("", text(player.findViewById(R.id.time_current)));
        assertEquals("", text(player.findViewById(R.id.time_end)));
    }

    @Test
    public void digitsChannelKeysAndLastChannelSwitchThenBackLeaves() throws Exception {
        play(2);
        key(KeyEvent.KEYCODE_5);
        ChannelsActivityTest.settle();
        playing();
        assertEquals("Cartoon Time", playingName());
        // The channel keys switch while the controls are hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        ChannelsActivityTest.settle();
        playing();
        assertEquals("Kids Club", playingName());
        key(KeyEvent.KEYCODE_LAST_CHANNEL);
        ChannelsActivityTest.settle();
        playing();
        assertEquals("Cartoon Time", playingName());
        // With a remote, the first Back hides the controls and the next leaves the player.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(barShown());
        assertFalse(player.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }

    @Test
    public void swipesChangeVolumeBrightnessAndChannel() throws Exception {
        play(0);
        swipe(200, 600, 201, 400);
        shadowOf(Looper.getMainLooper()).idle();
        float brightness = player.getWindow().getAttributes().screenBrightness;
        assertTrue(brightness > 0.6f);
        assertEquals("Brightness\n" + Math.round(brightness * 100) + "%",
                text(player.findViewById(R.id.player_overlay_textinfo)));
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        swipe(1000, 600, 1001, 200);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 5);

        swipe(1200, 300, 1000, 310);
        ChannelsActivityTest.settle();
        playing();
        assertEquals("World Report", playingName());
    }

    @Test
    public void lockedScreenOffersOnlyTheUnlockButton() throws Exception {
        play(0);
        shadowOf(player).clickMenuItem(R.id.menu_lock_screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(barShown());
        // A swipe no longer switches the channel; a tap offers the unlock button.
        swipe(1200, 300, 1000, 310);
        assertEquals("News 24", playingName());
        View unlock = player.findViewById(R.id.screen_unlock);
        assertTrue(unlock.isShown());
        assertFalse(barShown());
        unlock.performClick();
        assertTrue(barShown());
    }

    @Test
    public void menuSettingsFavoriteAndSleepTimer() throws Exception {
        play(0);
        shadowOf(player).clickMenuItem(R.id.menu_settings);
        ChannelsActivityTest.settle();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup ratios = settings.findViewById(R.id.settings_aspect_ratio);
        ratios.check(PlayerSettings.AspectRatio.SURFACE_4_3.ordinal() + 1);
        assertEquals(PlayerSettings.AspectRatio.SURFACE_4_3, service.getCurrentItem().getChannel().getSettings().getAspectRatio());
        RadioGroup clocks = settings.findViewById(R.id.settings_clock);
        clocks.check(AppPreferences.ClockMode.ALWAYS.ordinal() + 1);
        settings.dismiss();
        // The clock chosen in the settings shows while the controls are hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(player.findViewById(R.id.clock_always).isShown());

        shadowOf(player).clickMenuItem(R.id.menu_favorite);
        ChannelsActivityTest.settle();
        try (Cursor c = app.getContentResolver().query(ChannelsProvider.getInstance().getChannelsUri(),
                new String[]{"name"}, "favorite=1", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("News 24", c.getString(0));
        }

        shadowOf(player).clickMenuItem(R.id.menu_codec_software);
        assertEquals(PlayerSettings.CodecMode.SOFTWARE,
                service.getCurrentItem().getChannel().getSettings().getCodec(false));

        shadowOf(player).clickMenuItem(R.id.menu_sleep_timer);
        ChannelsActivityTest.settle();
        Dialog timer = ShadowDialog.getLatestDialog();
        NumberPicker minutes = timer.findViewById(R.id.minutes_picker);
        shadowOf(minutes).getOnValueChangeListener().onValueChange(minutes, 0, 1);
        timer.findViewById(R.id.start_button).performClick();
        ChannelsActivityTest.settle();
        assertTrue(shadowOf(player).getOptionsMenu().findItem(R.id.menu_sleep_timer).getTitle().toString().startsWith("Sleep in"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        assertFalse(service.isActive());
        assertTrue(player.isFinishing());
    }

    @Test
    public void categoriesPanelShowsItsChannelsAndATapPlaysOne() throws Exception {
        play(0);
        // The channels button opens the channel list with the categories beside it over the video.
        player.findViewById(R.id.channels).performClick();
        ChannelsActivityTest.settle();
        assertFalse(barShown());
        MediaControllerChannelsFragment panels = (MediaControllerChannelsFragment)
                controls().getChildFragmentManager().findFragmentById(R.id.channels_list_container);
        assertTrue(panels.isCategoriesPanelOpen());
        RecyclerView categories = ((CategoriesSelectorFragment) panels.getChildFragmentManager()
                .findFragmentById(R.id.categories_list)).getRecyclerView();
        layout(categories);
        for (int i = 0; i < categories.getChildCount(); i++)
            if (text(categories.getChildAt(i).findViewById(R.id.title)).equals("Sports"))
                categories.getChildAt(i).performClick();
        ChannelsActivityTest.settle();
        RecyclerView channels = controls().getPlaybackControls().getRecyclerView();
        layout(channels);
        assertEquals(2, channels.getChildCount());
        assertEquals("Football TV", text(channels.getChildAt(1).findViewById(R.id.title)));
        // Choosing a category closes the categories; Left on the remote opens them again.
        assertFalse(panels.isCategoriesPanelOpen());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        ChannelsActivityTest.settle();
        assertTrue(panels.isCategoriesPanelOpen());
        channels.getChildAt(1).performClick();
        ChannelsActivityTest.settle();
        playing();
        assertEquals("Football TV", playingName());
    }

    @Test
    public void moreButtonOpensTheGuideAndBackClosesIt() throws Exception {
        play(0);
        player.findViewById(R.id.channels).performClick();
        ChannelsActivityTest.settle();
        RecyclerView channels = controls().getPlaybackControls().getRecyclerView();
        layout(channels);
        View more = channels.getChildAt(1).findViewById(R.id.more_button);
        assertTrue(more.isShown());
        more.performClick();
        ChannelsActivityTest.settle();
        Fragment guide = controls().getChannelsFragment().getChildFragmentManager().findFragmentById(R.id.tvg_container);
        assertFalse(guide.isHidden());
        RecyclerView programs = guide.requireView().findViewById(R.id.programs);
        assertTrue(programs.getAdapter().getItemCount() > 0);
        key(KeyEvent.KEYCODE_BACK);
        ChannelsActivityTest.settle();
        assertTrue(guide.isHidden());
        assertFalse(player.isFinishing());
    }

    @Test
    public void catchupSeekKeyMovesThePlayerAndShowsTheDelta() throws Exception {
        // The recording's address, as the guide resolves it (the stub ignores the catch-up query).
        StreamItem archive = PlaybackServiceTest.item("News 24", PlaybackServiceTest.STREAM + "&utc=1");
        long start = System.currentTimeMillis() - 3_600_000;
        Program program = new Program(start, start + 1_800_000, "Morning news", 1);
        AppContainer.getInstance().getCurrentProgram().setValue(new TvgProgram(archive,
                new EpgInfo(Collections.singletonList(program), start), new CatchupInfo(program, 3, start, archive.getUri(), null)));
        PlayerLauncher.INSTANCE.launch(app, archive);
        player = Robolectric.buildActivity(VideoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        playing();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SeekBar seek = player.findViewById(R.id.mediacontroller_progress_seek);
        assertTrue(seek.isShown());
        long position = service.getPlayer().getPosition();
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The bar lags the player by up to its one-second refresh.
        assertTrue(text(player.findViewById(R.id.seek_message)).matches("\\+00:(09|10)"));
        PlaybackServiceTest.runHost(app, () -> service.getPlayer().getPosition() >= position + 9_000);
        // The key step grows as the key keeps seeking.
        for (int i = 0; i < 20; i++)
            seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(30_000, seek.getKeyProgressIncrement());
    }
}
