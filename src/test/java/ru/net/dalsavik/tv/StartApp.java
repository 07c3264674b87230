package ru.net.dalsavik.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The README's start command, not a test (the test run skips it; -Pstart runs it alone). Robolectric
 * creates the Application that the manifest names; this launches the manifest's launcher activity as
 * Android would, runs the main looper and the background work until they are quiet, prints the
 * texts shown on the screen and saves target/start.png (and target/start-dialog.png for a dialog).
 * -Dstart.steps="click:TEXT;long:TEXT;menu:ID_NAME;key:KEYCODE_NAME;touch:X,Y,...;cast:DEVICE;pick:FILE"
 * then taps or long-presses the shown view with that text, selects that options-menu item, presses
 * that key, touches the screen at X,Y and moves through the further points (a swipe), starts a Cast
 * session with that device through the Cast stand-in (an empty name ends it), or hands the file (a
 * path, or a content or file Uri) to the activity that started the system's picker for a result, as
 * the device's picker would, in order, and shows the screen after each
 * step N (target/start-N.png); an activity that a step starts is launched and shown in its place,
 * and one that a step finishes gives way to the one below it. As the device would, the host
 * creates and binds the app's services, runs started ones, gives new SurfaceViews their surface,
 * and its decoder (ShadowMediaPlayer) plays what the stream's address serves. A key goes to a shown
 * dialog (its first focusable view takes the focus), as does a touch; the device has
 * picture-in-picture, and an activity that enters it is told so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Launched activities, newest on top; the field activity is always the top one's.
     */
    private final Deque<ActivityController<? extends Activity>> started = new ArrayDeque<>();
    /**
     * Keyed by the manifest's class name, which is how a started intent's component finds its
     * service below.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Weak, so views of destroyed activities are not held; a view stays in the set so its
     * callbacks hear surfaceCreated only once.
     */
    private static final Set<SurfaceView> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private Activity activity;
    private Activity inPip;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device is a phone that has picture-in-picture.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        createServices(app);
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show("target/start");
        // With no property, split gives one empty step, which is skipped.
        String steps = System.getProperty("start.steps", "");
        int number = 0;
        for (String step : steps.split(";")) {
            if (step.isBlank()) {
                continue;
            }
            number++;
            // The limit of 2 keeps colons in the argument, as in a content Uri given to pick.
            String[] parts = step.split(":", 2);
            String arg = parts.length > 1 ? parts[1].trim() : "";
            System.out.println("\n>> " + step.trim());
            switch (parts[0].trim()) {
                case "click":
                case "long":
                    click(arg, parts[0].trim().equals("long"));
                    break;
                case "pick":
                    // As the device's picker would: the file goes back to the activity that asked for it.
                    Uri uri = arg.contains("://") ? Uri.parse(arg) : Uri.fromFile(new File(arg).getAbsoluteFile());
                    // The activity must have started one for a result; with none, the null here
                    // throws.
                    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                            Activity.RESULT_OK, new Intent().setData(uri));
                    break;
                case "menu":
                    // An unknown name gives 0.
                    int id = activity.getResources().getIdentifier(arg, "id", activity.getPackageName());
                    if (id == 0) {
                        throw new IllegalArgumentException("No id: " + arg);
                    }
                    shadowOf(activity).clickMenuItem(id);
                    break;
                case "key":
                    // Both BACK and KEYCODE_BACK name the same key.
                    int code = KeyEvent.keyCodeFromString(arg.startsWith("KEYCODE_") ? arg : "KEYCODE_" + arg);
                    // A showing dialog has the focus, as on a device, and its window gives it to its
                    // first focusable view; else the window's callback (AppCompat's, which ends a
                    // selection mode on Back) takes the key.
                    Dialog shown = shownDialog();
                    if (shown != null && shown.getWindow().getDecorView().findFocus() == null)
                        shown.getWindow().getDecorView().requestFocus(View.FOCUS_DOWN);
                    Window.Callback target = shown != null ? shown : activity.getWindow().getCallback();
                    // Down and then up, as one press; handlers that act on the up see it.
                    target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                    break;
                case "touch":
                    // A finger down at the first point, moved through the others, then lifted, on
                    // the top window: a shown dialog's, else the activity's.
                    String[] xy = arg.split(",");
                    // One down time for every event makes them one gesture.
                    long down = SystemClock.uptimeMillis();
                    Dialog top = shownDialog();
                    Window.Callback window = top != null ? top : activity;
                    for (int i = 0; i < xy.length; i += 2) {
                        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                                i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                                Float.parseFloat(xy[i]), Float.parseFloat(xy[i + 1]), 0));
                    }
                    // The finger lifts at the last point.
                    window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                            Float.parseFloat(xy[xy.length - 2]), Float.parseFloat(xy[xy.length - 1]), 0));
                    break;
                case "cast":
                    // The Cast stand-in's own call: a session with the named device, or none; and
                    // LibVLC stand-in's: that device's renderer on the network, or none.
                    SessionManager sessions = CastContext.getSharedInstance(activity).getSessionManager();
                    if (arg.isEmpty())
                        sessions.endCurrentSession(true);
                    else
                        sessions.startSession(arg);
                    org.videolan.libvlc.RendererDiscoverer.showRenderer(arg.isEmpty() ? null : arg);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step: " + step);
            }
            settle();
            // A step that finished the top activity hands the screen to the one below it. The
            // bottom one is never popped, so it is shown as finishing.
            if (activity.isFinishing() && started.size() > 1) {
                started.pop().pause().stop().destroy();
                activity = started.peek().restart().resume().get();
                settle();
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("Started: " + next);
                // Only an activity that this package manager resolves is launched; any other is
                // just printed.
                if (next.resolveActivity(activity.getPackageManager()) != null) {
                    launch(next);
                }
            }
            show("target/start-" + number);
        }
    }

    /**
     * The host creates the manifest's services, so that binding to one reaches it.
     */
    private static void createServices(Application app) throws Exception {
        // The device's decoder is ShadowMediaPlayer: it opens a stream that its address serves.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // The address sits in a private field of DataSource, so it is read by reflection.
                Field address = DataSource.class.getDeclaredField("dataSource");
                address.setAccessible(true);
                HttpURLConnection connection = (HttpURLConnection) new URL((String) address.get(source)).openConnection();
                // A 200 answer gives a 60 s stream with no preparation delay. Any other answer or
                // any failure, such as an address that is not HTTP, gives null.
                return connection.getResponseCode() == 200 ? new ShadowMediaPlayer.MediaInfo(60_000, 0) : null;
            } catch (Exception e) {
                return null;
            }
        });
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            // A manifest entry that is not a Service throws here.
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            Service service = Robolectric.setupService(type);
            services.put(info.name, service);
            // Every bind to this component gets the binder that this one onBind call returned.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    service.onBind(new Intent(app, type)));
        }
    }

    /**
     * The host's part beside the looper: a service started with startService runs the command, and
     * a new SurfaceView on the screen gets its surface.
     */
    private void host() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains every start. An intent with no component, or with a class that is not in the
        // manifest, is skipped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = intent.getComponent() != null ? services.get(intent.getComponent().getClassName()) : null;
            if (service != null)
                service.onStartCommand(intent, 0, 1);
        }
        if (activity != null)
            createSurfaces(activity.getWindow().getDecorView());
        // An activity that has entered picture-in-picture is told so, as the system does.
        if (activity != null && activity != inPip && activity.isInPictureInPictureMode()) {
            // Remembered so that the activity is told only once.
            inPip = activity;
            activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        }
    }

    private static void createSurfaces(View view) {
        // add is false for a view that already has its surface. A hidden view is skipped and gets
        // its surface on a later call, once shown.
        if (view instanceof SurfaceView && view.isShown() && surfaces.add((SurfaceView) view)) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())
                callback.surfaceCreated(holder);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    private void launch(Intent intent) throws Exception {
        // The intent must resolve, or this throws; the steps check this before calling.
        String name = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager())
                .getClassName();
        // A new task that clears the old one ends the activities started so far.
        while ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !started.isEmpty()) {
            started.pop().pause().stop().destroy();
        }
        if (!started.isEmpty()) {
            // The activity being covered pauses and stops, as one in the background would.
            started.peek().pause().stop();
        }
        // setup runs the whole start: create, start, resume and making it visible.
        started.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
        activity = started.peek().get();
        settle();
    }

    /**
     * Runs the main looper, its clock kept with real time, until it and the background tasks and
     * loaders have been quiet for 1.5 s, 60 s at most.
     */
    private void settle() throws Exception {
        // Loaders run on their own pool, not on AsyncTask's, so that pool is watched too; its
        // field is not public.
        Field loaders = Class.forName("androidx.loader.content.ModernAsyncTask")
                .getDeclaredField("THREAD_POOL_EXECUTOR");
        loaders.setAccessible(true);
        // Each round advances the looper 100 ms and sleeps 100 ms of real time. Fifteen quiet
        // rounds in a row make the 1.5 s, and any busy round starts the count again.
        long end = System.currentTimeMillis() + 60_000;
        for (int quiet = 0; quiet < 15 && System.currentTimeMillis() < end; ) {
            // Busy is sampled before the looper runs, so work found now needs one more quiet round
            // after it.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
                    || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0
                    || ((ThreadPoolExecutor) loaders.get(null)).getActiveCount() > 0;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host();
            Thread.sleep(100);
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private void show(String name) throws IOException {
        System.out.println("\n== " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : "")
                + (activity == inPip ? " (picture-in-picture)" : "") + " ==");
        // The window is drawn before its texts are read: drawing ends a scroll that has run its time.
        save(activity.getWindow().getDecorView(), name + ".png");
        for (TextView text : shownTexts(activity.getWindow().getDecorView())) {
            System.out.println(text.getText());
        }
        // Only the latest dialog is looked at. If it has been dismissed, no dialog counts as
        // shown, even when an earlier one still shows.
        Dialog dialog = shownDialog();
        if (dialog != null) {
            System.out.println("-- dialog --");
            save(dialog.getWindow().getDecorView(), name + "-dialog.png");
            for (TextView text : shownTexts(dialog.getWindow().getDecorView())) {
                System.out.println(text.getText());
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Taps, or long-presses, the shown view with this text (in a showing dialog first), through its
     * clickable (long-clickable) parent.
     */
    private void click(String label, boolean longPress) {
        Dialog dialog = shownDialog();
        List<TextView> texts = new ArrayList<>();
        if (dialog != null) {
            texts.addAll(shownTexts(dialog.getWindow().getDecorView()));
        }
        texts.addAll(shownTexts(activity.getWindow().getDecorView()));
        for (TextView text : texts) {
            if (text.getText().toString().equals(label)) {
                View view = text;
                // Climbs to the first ancestor that takes the click. If there is none, the
                // outermost view reached is clicked anyway.
                while (!(longPress ? view.isLongClickable() : view.isClickable()) && view.getParent() instanceof View) {
                    if (view.getParent() instanceof AdapterView) {
                        // A list row: the list takes the tap, as a touch on the row would, and
                        // shows the row's menu on a long press.
                        if (longPress)
                            break;
                        AdapterView<?> list = (AdapterView<?>) view.getParent();
                        // The position comes from the row's view, so it holds wherever the list
                        // has scrolled.
                        int position = list.getPositionForView(view);
                        list.performItemClick(view, position, list.getItemIdAtPosition(position));
                        return;
                    }
                    view = (View) view.getParent();
                }
                if (longPress)
                    view.performLongClick();
                else
                    view.performClick();
                return;
            }
        }
        // Only the whole text matches, and the first match wins, with the dialog's texts first.
        throw new IllegalArgumentException("No shown view with the text: " + label);
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static List<TextView> shownTexts(View root) {
        List<TextView> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<TextView> texts) {
        // Views scrolled out or clipped away have no visible rect, so their texts are neither
        // printed nor clickable.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are left out, so an empty label matches nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void save(View view, String path) throws IOException {
        // A view not yet laid out writes no file; a bitmap of zero width or height would throw.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 plays no part.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
