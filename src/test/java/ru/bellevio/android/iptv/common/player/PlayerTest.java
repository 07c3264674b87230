/*
 * Exercises VideoActivity as a user reaches it on a 1280 by 720 px landscape screen. The public
 * static play starts the app on the "tabs" playlist, taps a row of page 1, and builds the player
 * from the intent that tap started. It then waits in playing, which also fires the SurfaceView's
 * creation callbacks, since Robolectric creates no real surfaces. CastingTest, LibVlcPlayerTest
 * and PlaybackServiceTest reuse these two helpers. The private play(int) stores the controller and
 * the activity in fields that the key, touch, menu and guide helpers act on, so every test calls
 * it first. The TracksDecoder and PipWindow shadows apply only to the tests that name them in
 * @Config.
 */
package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import free.shams.tv.R;
import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.CategoriesSelectorFragment;
import ru.bellevio.android.iptv.common.player.events.PlayerState;
import ru.bellevio.android.iptv.common.player.libvlc.LibVlcPlayer;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.InetReceiver;
import ru.net.dalsavik.tv.ChannelsActivity;
import ru.net.dalsavik.tv.ChannelsActivityTest;

/**
 * The player screen from the app's start: the sample playlist loaded, a channel's row tapped, the
 * service bound by the host and the surface it creates, then what the user does on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class PlayerTest {

    private Application app;
    private PlaybackService service;
    /**
     * Set by play(int) and read by the helpers below, and null until a test calls it.
     */
    private ActivityController<VideoActivity> controller;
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

    /**
     * Starts the app on the stub server's playlist, taps the row of "All channels" at this
     * position, opens the player it starts and runs the host until the channel plays.
     */
    public static ActivityController<VideoActivity> play(Application app, PlaybackService service, int row)
            throws Exception {
        // Page 1 of the "tabs" playlist lists all channels. The row's click only starts
        // VideoActivity, so the intent is read back from the shadow and built into a full
        // activity.
        ChannelsActivity main = ChannelsActivityTest.start("tabs");
        ChannelsActivityTest.page(main, 1).getRecyclerView().getChildAt(row).performClick();
        ChannelsActivityTest.settle();
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        playing(app, service, controller.get());
        return controller;
    }

    private VideoActivity play(int row) throws Exception {
        controller = play(app, service, row);
        return player = controller.get();
    }

    /** Runs the host, giving the player its surface, until the engine plays. */
    public static void playing(Application app, PlaybackService service, VideoActivity activity) throws Exception {
        PlaybackServiceTest.runHost(app, () -> {
            ViewGroup frame = activity.findViewById(R.id.surfaces_frame);
            // Only the first child is handled, and only while it has no tag. The tag marks a
            // surface whose callbacks have already run, so later polling rounds skip it. A new
            // SurfaceView from an engine switch has no tag and gets its own call.
            if (frame.getChildAt(0) instanceof SurfaceView && frame.getChildAt(0).getTag() == null) {
                SurfaceView surface = (SurfaceView) frame.getChildAt(0);
                surface.setTag(Boolean.TRUE);
                // Every callback registered on the holder receives surfaceCreated, which gives the
                // engine the surface it waits for before it plays.
                for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
                    callback.surfaceCreated(surface.getHolder());
            }
            // State is compared with PLAYING in the same round, after the surface step, so an
            // engine waiting for its surface can reach PLAYING.
            return service.getPlayer().getState() == BasePlayerEngine.State.PLAYING;
        });
    }

    private void playing() throws Exception {
        // settle runs before polling so that the clicks and fragment changes the test just caused
        // are handled first.
        ChannelsActivityTest.settle();
        playing(app, service, player);
    }

    /**
     * Plays the first programme of the first day in the guide of the row at this position from the
     * archive as the user picks it: the channel list, the row's guide, the day, the programme, its
     * Play button (News 24: yesterday's first programme).
     */
    private void playRecording(int row) throws Exception {
        play(0);
        Fragment guide = openGuide(row);
        // The day and programme lists are laid out first, since their RecyclerViews hold no rows
        // until measured. Index 0 picks the first day and then its first programme, and the
        // schedule dialog's Play button starts the archive.
        layout(guide.requireView().findViewById(R.id.days)).getChildAt(0).performClick();
        layout(guide.requireView().findViewById(R.id.programs)).getChildAt(0).performClick();
        ChannelsActivityTest.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.schedule_play).performClick();
        playing();
    }

    /** Opens the channel list over the video and the guide of the row at this position. */
    private Fragment openGuide(int row) throws Exception {
        player.findViewById(R.id.channels).performClick();
        ChannelsActivityTest.settle();
        // The more button is asserted visible before it is clicked, so a row without one fails
        // here rather than later as a missing guide.
        View more = layout(controls().getChannelListFragment().getRecyclerView()).getChildAt(row)
                .findViewById(R.id.more_button);
        assertTrue(more.isShown());
        more.performClick();
        ChannelsActivityTest.settle();
        // The guide sits under tvg_container in the channels fragment's child fragment manager. It
        // is returned even when hidden, so tests can check isHidden.
        return controls().getChannelsFragment().getChildFragmentManager().findFragmentById(R.id.tvg_container);
    }

    /**
     * Measures and lays the group out at exactly 1280 by 4000 px, so a RecyclerView creates rows
     * for as much of its list as fits in that height.
     */
    private static <T extends ViewGroup> T layout(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 4000);
        return view;
    }

    private String playingName() {
        return service.getCurrentItem().getChannel().getName();
    }

    /**
     * After both halves of the key, one second of main-looper time passes, so work the key posts
     * with a delay of up to a second runs before the test goes on.
     */
    private void key(int code) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void touch(int action, float x, float y) {
        // The event goes to onTouchEvent directly, not through the view tree, with a down time of
        // 0 and no meta state.
        player.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void swipe(float x1, float y1, float x2, float y2) {
        // A single move covers the whole distance, so the gesture sees one jump from its start to
        // its end.
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Taps an item of the player's menu once the controls show it. */
    private void tapMenu(int id) throws Exception {
        // The toolbar's own menu is used rather than the shadow's options menu. The host runs
        // until the item exists and is visible there before it is performed.
        Menu menu = ((androidx.appcompat.widget.Toolbar) player.findViewById(R.id.toolbar)).getMenu();
        PlaybackServiceTest.runHost(app, () -> menu.findItem(id) != null && menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        PlaybackServiceTest.runHost(app, () -> true);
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

    private MediaPlayer decoder() {
        // Reads the private mediaPlayer field of the current engine, so it only works while the
        // service plays through an engine that has that field.
        return ReflectionHelpers.getField(service.getPlayer(), "mediaPlayer");
    }

    /**
     * The device's native player on a stream with a video, two audio and a timed-text track: it
     * answers MediaPlayer's track requests, and lists the tracks when prepared, as a device does.
     */
    @Implements(MediaPlayer.class)
    public static class TracksDecoder extends ShadowMediaPlayer {
        /**
         * Array indices are the track numbers MediaPlayer sees: 0 is video, 1 and 2 are audio, and
         * 3 is timed text. LANGUAGES gives each track's language in the same order.
         */
        private static final int[] TYPES = {MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO,
                MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO,
                MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT};
        private static final String[] LANGUAGES = {"und", "eng", "rus", "eng"};
        /**
         * Indexed by MediaPlayer.TrackInfo track type, 0 to 4. It starts with video track 0 and
         * audio track 1 selected and no timed text, which is why the audio test first reads 1.
         */
        private final int[] selected = {-1, 0, 1, -1, -1};
        @RealObject private MediaPlayer player;

        @Override
        public void invokePreparedListener() {
            // Calling the private populateInbandTracks before the listener makes MediaPlayer
            // request the track list through native_invoke, so the tracks exist when the app's
            // prepared listener runs.
            ReflectionHelpers.callInstanceMethod(player, "populateInbandTracks");
            super.invokePreparedListener();
        }

        @Implementation
        protected int native_invoke(Parcel request, Parcel reply) {
            // MediaPlayer wrote the request parcel, so reading starts again at position 0, and the
            // interface token must be consumed before the request id.
            request.setDataPosition(0);
            request.enforceInterface("android.media.IMediaPlayer");
            int id = request.readInt();
            if (id == 1) { // the track list
                // MediaPlayer reads the reply back field by field. The order written here, the
                // count and then each track's values with an extra boolean on audio tracks, must
                // match what it reads, or every later track is misread.
                reply.writeInt(TYPES.length);
                for (int i = 0; i < TYPES.length; i++) {
                    reply.writeInt(1);
                    reply.writeInt(TYPES[i]);
                    // Each track gets the MIME type of its kind, so for example track 3 is
                    // text/3gpp-tt.
                    reply.writeString(TYPES[i] == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO ? "video/avc"
                            : TYPES[i] == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ? "audio/mp4a-latm" : "text/3gpp-tt");
                    reply.writeString(LANGUAGES[i]);
                    if (TYPES[i] == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                        reply.writeBoolean(false);
                }
            } else if (id == 4 || id == 5) { // select, deselect
                int index = request.readInt();
                // For example, selecting index 2 sets the audio slot, selected[TYPES[2]], to 2,
                // and deselecting index 3 sets the timed-text slot to -1.
                selected[TYPES[index]] = id == 4 ? index : -1;
            } else if (id == 7) { // the selected track of a type
                // Reads the type the caller asks about and answers with the index selected for it,
                // or -1 when there is none.
                reply.writeInt(selected[request.readInt()]);
            }
            // Every request, including ids not handled above, reports success with whatever reply
            // was written.
            return 0;
        }
    }

    /** The system's picture-in-picture window, which holds the params the activity gives it. */
    @Implements(Activity.class)
    public static class PipWindow extends ShadowActivity {
        /**
         * Holds the params from the last entry or update, so a test can read the actions the
         * activity published.
         */
        PictureInPictureParams params;

        @Implementation
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            this.params = params;
            // super still runs, so the activity enters picture-in-picture as Robolectric models it
            // and isInPictureInPictureMode reports true.
            return super.enterPictureInPictureMode(params);
        }

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) {
            // An update only replaces the held params and does not call super.
            this.params = params;
        }
    }

    /**
     * Row 0 plays News 24, numbered 1 in the bar's title, and a live channel keeps
     * progress_container gone.
     */
    @Test
    public void tappedChannelPlaysAndTheBarShowsItAndItsProgramme() throws Exception {
        play(0);
        assertTrue(barShown());
        assertEquals("1. News 24", text(player.findViewById(R.id.title)));
        assertEquals(View.GONE, player.findViewById(R.id.progress_container).getVisibility());
        // The live bar places the wall clock in the programme on air.
        idle(Duration.ofSeconds(1));
        // Progress strictly between 0 and max means the current time falls inside the programme on
        // air, not at either of its edges.
        ProgressBar live = player.findViewById(R.id.mediacontroller_progress);
        assertTrue(live.isShown() && live.getProgress() > 0 && live.getProgress() < live.getMax());
    }

    @Test
    public void infoTextThatTheSpinnerCoveredPastItsTimeStaysHidden() throws Exception {
        play(0);
        // The picture has started.
        idle(Duration.ofSeconds(2));
        // The aspect button's change shows in the info overlay, and the test then follows that
        // overlay.
        player.findViewById(R.id.aspect_ratio).performClick();
        idle(Duration.ofMillis(100));
        View info = player.findViewById(R.id.player_overlay_info);
        assertTrue(info.isShown());
        // The stream stalls: the spinner covers the text until after its hide time.
        shadowOf(decoder()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        idle(Duration.ofSeconds(2));
        assertFalse(info.isShown());
        player.findViewById(R.id.pause).performClick();
        // Neither the pause nor five more seconds may bring the hidden text back.
        PlaybackServiceTest.runHost(app, () -> service.getPlayer().getState() == BasePlayerEngine.State.PAUSED);
        idle(Duration.ofSeconds(5));
        assertFalse(info.isShown());
    }

    @Test
    public void pauseButtonPausesAndThePlayPauseKeyResumes() throws Exception {
        play(0);
        player.findViewById(R.id.pause).performClick();
        PlaybackServiceTest.runHost(app, () -> service.getPlayer().getState() == BasePlayerEngine.State.PAUSED);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        playing();
    }

    @Test
    public void nextButtonPlaysTheNextChannelAndTheBarFollowsIt() throws Exception {
        play(0);
        player.findViewById(R.id.next).performClick();
        playing();
        // World Report follows News 24. After two seconds, the bar's time description ends with
        // the programme's end time.
        assertEquals("World Report", playingName());
        idle(Duration.ofSeconds(2));
        assertTrue(text(player.findViewById(R.id.time_description)).endsWith(text(player.findViewById(R.id.time_end))));
    }

    @Test
    public void controlsHideAfterTheTimeoutAndATapBringsThemBack() throws Exception {
        play(0);
        // Ten seconds without input is past the controls' hide timeout. A tap at x 640, the middle
        // of the 1280 px width, shows them again.
        idle(Duration.ofSeconds(10));
        assertFalse(barShown());
        touch(MotionEvent.ACTION_DOWN, 640, 300);
        touch(MotionEvent.ACTION_UP, 640, 300);
        assertTrue(barShown());
    }

    @Test
    public void digitsPlayTheChannelOfThatNumber() throws Exception {
        // Row 2 plays first, and the digit key 5 switches to Cartoon Time, the channel numbered 5,
        // without the list being opened.
        play(2);
        key(KeyEvent.KEYCODE_5);
        playing();
        assertEquals("Cartoon Time", playingName());
    }

    @Test
    public void channelUpAndLastChannelKeysSwitchWithTheControlsHidden() throws Exception {
        // Row 4 is Cartoon Time, as the Last Channel key's return to it shows. Channel Up from it
        // plays Kids Club. Both keys are pressed while the controls are hidden after ten seconds.
        play(4);
        idle(Duration.ofSeconds(10));
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        playing();
        assertEquals("Kids Club", playingName());
        key(KeyEvent.KEYCODE_LAST_CHANNEL);
        playing();
        assertEquals("Cartoon Time", playingName());
    }

    @Test
    public void firstBackHidesTheControlsAndTheNextLeavesForTheChannels() throws Exception {
        play(0);
        // The first Back only hides the controls. The second finishes the player and starts
        // ChannelsActivity.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(barShown());
        assertFalse(player.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
        assertEquals(ChannelsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void volumeKeyStepsTheSystemVolume() throws Exception {
        play(0);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Only the down half is sent, and that one press lowers the music volume from 5 to 4.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * In portrait, one tap of the aspect button moves the channel's setting to SURFACE_16_9 and
     * resizes the surface. For example, a 1080 px wide surface gets a height of 1080*9/16 = 607 px
     * in integer arithmetic.
     */
    @Test
    @Config(qualifiers = "port")
    public void aspectButtonResizesTheSurface() throws Exception {
        play(0);
        View surface = ((ViewGroup) player.findViewById(R.id.surfaces_frame)).getChildAt(0);
        int height = surface.getLayoutParams().height;
        player.findViewById(R.id.aspect_ratio).performClick();
        PlaybackServiceTest.runHost(app, () -> surface.getLayoutParams().height != height);
        assertEquals(PlayerSettings.AspectRatio.SURFACE_16_9,
                service.getCurrentItem().getChannel().getSettings().getAspectRatio());
        assertEquals(surface.getLayoutParams().width * 9 / 16, surface.getLayoutParams().height);
    }

    @Test
    public void swipesChangeVolumeBrightnessAndChannel() throws Exception {
        play(0);
        // On the 1280 by 720 px screen, x 200 lies on the left part, where a 200 px upward swipe
        // raises brightness. The overlay shows the rounded percent, so 0.65 reads as
        // "Brightness\n65%".
        swipe(200, 600, 201, 400);
        shadowOf(Looper.getMainLooper()).idle();
        float brightness = player.getWindow().getAttributes().screenBrightness;
        assertTrue(brightness > 0.6f);
        assertEquals("Brightness\n" + Math.round(brightness * 100) + "%",
                text(player.findViewById(R.id.player_overlay_textinfo)));
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // An upward swipe at x 1000, on the right part, raises the music volume above the 5 set
        // just before.
        swipe(1000, 600, 1001, 200);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 5);

        // A mostly horizontal swipe to the left, 200 px across and 10 px down, plays the next
        // channel, World Report.
        swipe(1200, 300, 1000, 310);
        playing();
        assertEquals("World Report", playingName());
    }

    @Test
    public void lockedScreenOffersOnlyTheUnlockButton() throws Exception {
        play(0);
        // Locking hides the bar within a second, and only the unlock button, once pressed, brings
        // it back.
        shadowOf(player).clickMenuItem(R.id.menu_lock_screen);
        idle(Duration.ofSeconds(1));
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
    public void settingsDialogSetsTheAspectRatioAndTheClock() throws Exception {
        play(0);
        shadowOf(player).clickMenuItem(R.id.menu_settings);
        ChannelsActivityTest.settle();
        // The radio buttons are checked by id, which this test takes to be the enum ordinal plus
        // one. The channel's aspect setting changes at once, before the dialog is dismissed.
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) settings.findViewById(R.id.settings_aspect_ratio)).check(PlayerSettings.AspectRatio.SURFACE_4_3.ordinal() + 1);
        assertEquals(PlayerSettings.AspectRatio.SURFACE_4_3, service.getCurrentItem().getChannel().getSettings().getAspectRatio());
        ((RadioGroup) settings.findViewById(R.id.settings_clock)).check(AppPreferences.ClockMode.ALWAYS.ordinal() + 1);
        settings.dismiss();
        // The clock chosen shows while the controls are hidden.
        idle(Duration.ofSeconds(10));
        assertTrue(player.findViewById(R.id.clock_always).isShown());
    }

    @Test
    public void favoriteMenuMarksThePlayingChannel() throws Exception {
        play(0);
        shadowOf(player).clickMenuItem(R.id.menu_favorite);
        ChannelsActivityTest.settle();
        // The provider's first row with favorite=1 must be News 24, the channel that is playing.
        try (Cursor c = app.getContentResolver().query(ChannelsProvider.getInstance().getChannelsUri(),
                new String[]{"name"}, "favorite=1", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("News 24", c.getString(0));
        }
    }

    @Test
    public void codecMenuSwitchesTheEngine() throws Exception {
        play(0);
        shadowOf(player).clickMenuItem(R.id.menu_codec_software);
        // Picking SW stores SOFTWARE in the playing channel's settings and replaces the engine
        // with LibVlcPlayer at once, without the host being run.
        assertEquals(PlayerSettings.CodecMode.SOFTWARE, service.getCurrentItem().getChannel().getSettings().getCodec(false));
        assertTrue(service.getPlayer() instanceof LibVlcPlayer);
    }

    @Test
    public void sleepTimerStopsPlaybackAndClosesThePlayer() throws Exception {
        play(0);
        shadowOf(player).clickMenuItem(R.id.menu_sleep_timer);
        ChannelsActivityTest.settle();
        Dialog timer = ShadowDialog.getLatestDialog();
        NumberPicker minutes = timer.findViewById(R.id.minutes_picker);
        // The picker's listener is called directly with the value going from 0 to 1, as a scroll
        // would. Start then begins the timer, and the menu item's title turns into a "Sleep in"
        // countdown.
        shadowOf(minutes).getOnValueChangeListener().onValueChange(minutes, 0, 1);
        timer.findViewById(R.id.start_button).performClick();
        ChannelsActivityTest.settle();
        assertTrue(shadowOf(player).getOptionsMenu().findItem(R.id.menu_sleep_timer).getTitle().toString().startsWith("Sleep in"));
        // Two hours of looper time outlasts the timer, whose end stops the service and finishes
        // the player.
        idle(Duration.ofHours(2));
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
        // The categories list is laid out so its rows exist, and the loop taps the row titled
        // Sports.
        RecyclerView categories = layout(((CategoriesSelectorFragment) panels.getChildFragmentManager()
                .findFragmentById(R.id.categories_list)).getRecyclerView());
        for (int i = 0; i < categories.getChildCount(); i++)
            if (text(categories.getChildAt(i).findViewById(R.id.title)).equals("Sports"))
                categories.getChildAt(i).performClick();
        ChannelsActivityTest.settle();
        // Sports holds two channels, with Football TV second. Tapping that row after the
        // categories reopen plays it.
        RecyclerView channels = layout(controls().getChannelListFragment().getRecyclerView());
        assertEquals(2, channels.getChildCount());
        assertEquals("Football TV", text(channels.getChildAt(1).findViewById(R.id.title)));
        // Choosing a category closes the categories; Left on the remote opens them again.
        assertFalse(panels.isCategoriesPanelOpen());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        ChannelsActivityTest.settle();
        assertTrue(panels.isCategoriesPanelOpen());
        channels.getChildAt(1).performClick();
        playing();
        assertEquals("Football TV", playingName());
    }

    @Test
    public void backClosesTheGuideAndStaysInThePlayer() throws Exception {
        play(0);
        // Row 1's guide opens over the video. Back hides the guide fragment but neither removes it
        // nor finishes the player.
        Fragment guide = openGuide(1);
        assertFalse(guide.isHidden());
        key(KeyEvent.KEYCODE_BACK);
        ChannelsActivityTest.settle();
        assertTrue(guide.isHidden());
        assertFalse(player.isFinishing());
    }

    @Test
    @Config(qualifiers = "port")
    public void backFromThePhonesGuideShowsTheChannelsAgainAndTheNextClosesTheCategories() throws Exception {
        // On the portrait layout, Back from the guide returns to the channel list with the
        // categories open. A second Back only closes the categories.
        play(0);
        openGuide(1);
        key(KeyEvent.KEYCODE_BACK);
        ChannelsActivityTest.settle();
        View list = controls().getChannelListFragment().getRecyclerView();
        assertTrue(list.isShown());
        assertTrue(controls().getChannelsFragment().isCategoriesPanelOpen());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(controls().getChannelsFragment().isCategoriesPanelOpen());
        assertTrue(list.isShown());
        assertFalse(player.isFinishing());
    }

    @Test
    public void recordingSeekKeyMovesThePlayerAndShowsTheDelta() throws Exception {
        // Row 0 is News 24, so its first guide day and first programme give yesterday's first
        // programme from the archive.
        playRecording(0);
        idle(Duration.ofSeconds(1));
        SeekBar seek = player.findViewById(R.id.mediacontroller_progress_seek);
        assertTrue(seek.isShown());
        long position = service.getPlayer().getPosition();
        // One right press asks for about ten seconds forward. The message reads +00:09 or +00:10,
        // and the host runs until the position has moved at least 9,000 ms.
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The bar lags the player by up to its one-second refresh.
        assertTrue(text(player.findViewById(R.id.seek_message)).matches("\\+00:(09|10)"));
        PlaybackServiceTest.runHost(app, () -> service.getPlayer().getPosition() >= position + 9_000);
        // The key step grows as the key keeps seeking.
        for (int i = 0; i < 20; i++)
            seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // After twenty more presses, the seek bar's key step has reached 30,000 ms.
        assertEquals(30_000, seek.getKeyProgressIncrement());
    }

    @Test
    public void recordingWithoutAGuideSeeksBack() throws Exception {
        // Retro Kids has no guide: its archive is the placeholder programme, played from its start.
        playRecording(6);
        SeekBar seek = player.findViewById(R.id.mediacontroller_progress_seek);
        assertTrue(seek.isShown());
        // Two right presses together must carry the position to at least 15,000 ms. One left press
        // then shows a negative delta and brings the position back below that.
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        PlaybackServiceTest.runHost(app, () -> service.getPlayer().getPosition() >= 15_000);
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(text(player.findViewById(R.id.seek_message)).startsWith("-"));
        PlaybackServiceTest.runHost(app, () -> service.getPlayer().getPosition() < 15_000);
    }

    @Test
    public void recordingOfAProgrammeOnAirSeeksNoFurtherThanNow() throws Exception {
        // The placeholder programme of Retro Kids ends tomorrow: a tap at the bar's end seeks to now.
        playRecording(6);
        SeekBar seek = player.findViewById(R.id.mediacontroller_progress_seek);
        // A down and an up at the bar's last pixel, seek.getWidth() - 1, make a tap at its end.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            seek.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, seek.getWidth() - 1, 1, 0));
        idle(Duration.ofSeconds(1));
        // The position is counted from the programme's playback start, so passing 86,400,000 ms
        // means the seek went more than a day in.
        PlaybackServiceTest.runHost(app, () -> service.getPlayer().getPosition() > 86_400_000);
        // start is the catch-up playback start of the current programme, and start plus position
        // is the wall time being played, which must stay within one hour (3,600,000 ms) of now.
        long start = ((TvgProgram) AppContainer.getInstance().getCurrentProgram().getValue()).getCatchupInfo().getPlaybackStart();
        // Past now the seek would reach tomorrow's end of the placeholder, three hours away at least.
        assertTrue(start + service.getPlayer().getPosition() < System.currentTimeMillis() + 3_600_000);
    }

    @Test
    public void failedRecordingFallsBackToLive() throws Exception {
        playRecording(0);
        // The archive stream is recognised by a utc= parameter in its query.
        assertTrue(AppContainer.getInstance().getCurrentItem().getValue().getUri().getQuery().contains("utc="));
        // An IO error from the decoder while playing the archive makes the player return to the
        // channel's live address, the playlist URL without utc=.
        shadowOf(decoder()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        playing();
        assertEquals("http://playlists.example:8080/media/test.ts?channel=news24",
                AppContainer.getInstance().getCurrentItem().getValue().getUri().toString());
    }

    @Test
    @Config(shadows = TracksDecoder.class)
    public void audioAndSubtitleMenusSwitchTheDecodersTracks() throws Exception {
        play(0);
        // TracksDecoder starts with audio track 1 selected. One tap of the audio menu selects
        // track 2, the rus track, which the overlay names "Track 2 - [Russian]".
        assertEquals(1, decoder().getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
        tapMenu(R.id.menu_audio_track);
        assertEquals(2, decoder().getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
        assertEquals("Track 2 - [Russian]", text(player.findViewById(R.id.player_overlay_textinfo)));
        // The subtitles menu selects the timed-text track, index 3.
        tapMenu(R.id.menu_subtitles);
        assertEquals(3, decoder().getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT));
    }

    @Test
    @Config(shadows = TracksDecoder.class)
    public void anErrorDuringAnAudioSwitchRestartsTheChannel() throws Exception {
        play(0);
        tapMenu(R.id.menu_audio_track);
        // The error arrives right after the audio switch. The service restarts the channel, and
        // its state returns to Showing.
        shadowOf(decoder()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        playing();
        assertEquals(PlayerState.Showing, service.getStateHolder().getState());
    }

    @Test
    @Config(shadows = PipWindow.class)
    public void pictureInPicturePauseActionPausesTheEngine() throws Exception {
        // Picture-in-picture support is declared before play, so the player already sees it when
        // it opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        play(0);
        tapMenu(R.id.menu_pip);
        assertTrue(player.isInPictureInPictureMode());
        PipWindow window = Shadow.extract(player);
        // While the engine plays, the first published action is pause. Its intent goes to the
        // service, and once the engine is paused, the first action in the held params is play.
        RemoteAction pause = window.params.getActions().get(0);
        assertEquals(app.getString(R.string.cast_pause), pause.getTitle().toString());
        service.onStartCommand(shadowOf(pause.getActionIntent()).getSavedIntent(), 0, 2);
        PlaybackServiceTest.runHost(app, () -> service.getPlayer().getState() == BasePlayerEngine.State.PAUSED);
        assertEquals(app.getString(R.string.cast_play), window.params.getActions().get(0).getTitle().toString());
    }

    @Test
    public void leavingThePlayerPlaysOnOrShrinksByTheBackgroundPlaySetting() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With "audio", leaving the player through userLeaving, pause and stop keeps the engine
        // playing.
        prefs.edit().putString("background_play_type", "audio").commit();
        play(0);
        controller.userLeaving().pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BasePlayerEngine.State.PLAYING, service.getPlayer().getState());

        // The player is brought back through restart, start and resume. With "pip", the same
        // userLeaving now enters picture-in-picture, using Robolectric's own activity shadow.
        controller.restart().start().resume();
        prefs.edit().putString("background_play_type", "pip").commit();
        controller.userLeaving();
        assertTrue(player.isInPictureInPictureMode());
    }

    @Test
    public void savedBrightnessAndOrientationApplyWhenThePlayerOpens() throws Exception {
        // Both values are committed before play, so the player applies them when it opens: 0.3 as
        // the window's brightness and LANDSCAPE as its requested orientation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("brightness", 0.3f)
                .putString("orientation", "LANDSCAPE").commit();
        play(0);
        assertEquals(0.3f, player.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
    }

    @Test
    public void networkComingBackRestartsPlaybackThatFailedOffline() throws Exception {
        // Each test has its own application: the receiver an earlier test's player left is dropped.
        ReflectionHelpers.setStaticField(InetReceiver.class, "receiver", null);
        ((List<?>) ReflectionHelpers.getStaticField(InetReceiver.class, "consumers")).clear();
        play(0);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The online network is saved before being cleared so the same one can be restored later.
        // With no active network, an IO error and a connectivity broadcast leave the service in
        // Error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(decoder()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.Error, service.getStateHolder().getState());

        // Restoring the network and broadcasting again makes the player restart by itself, and
        // playing is awaited on the same activity.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        playing(app, service, player);
    }
}
