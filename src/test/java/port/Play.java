package port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as Android does (the launcher activity, then the activity it starts) and drives
 * it from a file of steps, one a line:
 * key NAME (an Android key code name without KEYCODE_, e.g. DPAD_UP, SOFT_LEFT, 5, STAR),
 * tap X Y, drag X1 Y1 X2 Y2, type TEXT (into the dialog's text field), wait FRAMES (120 ms each).
 * After each step the screen is saved as a numbered PNG under play.out.
 * The stand-ins of stubs/ run with it, and the app properties point the app at them.
 * Run: mvn -q test -Dtest=Play -Dplay.script=FILE [-Dplay.props=key=value,...] [-Dplay.out=DIR]
 */
@RunWith(PortRunner.class)
@Config(shadows = DeviceSurface.class)
public class Play {
    /** The activity the app runs in. */
    public static ActivityController<? extends Activity> controller;
    private Activity activity;

    public static Activity start(String props) throws Exception {
        // The device plays sounds; Robolectric's player needs to be told each one's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        for (String kv : props.split(",")) {
            if (kv.contains("=")) {
                intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
        }
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Intent next;
        while ((next = shadowOf(controller.get()).getNextStartedActivity()) != null) {
            controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        }
        wait(controller.get(), 1);
        return controller.get();
    }

    /** Ends the app's game thread, which outlives its activity as it would its process. */
    public static void stop() throws Exception {
        Class<?> canvas = Class.forName("main.GameCanvas");
        Field thread = canvas.getDeclaredField("gameThread");
        thread.setAccessible(true);
        thread.set(canvas.getField("instance").get(null), null);
    }

    /** Runs the app until the condition holds, for at most the given frames. */
    public static boolean waitFor(Activity act, BooleanSupplier condition, int frames) throws Exception {
        for (int i = 0; i < frames && !condition.getAsBoolean(); i++) {
            wait(act, 1);
        }
        return condition.getAsBoolean();
    }

    /** Runs the app for frames of 120 ms, creating the surface of a canvas that has none yet. */
    public static void wait(Activity act, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(120, TimeUnit.MILLISECONDS);
            DeviceSurface shadow = surface(act);
            if (shadow != null && shadow.frame == null && shadow.view.getWidth() > 0) {
                shadow.getHolder().lockCanvas();
                for (SurfaceHolder.Callback cb : shadow.getFakeSurfaceHolder().getCallbacks()) {
                    cb.surfaceCreated(shadow.getHolder());
                }
            }
            Thread.sleep(120);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in for the device's surface of the app's canvas, or null before the canvas is shown. */
    private static DeviceSurface surface(Activity act) {
        SurfaceView view = find(act.getWindow().getDecorView(), SurfaceView.class);
        return view == null ? null : (DeviceSurface) Shadow.extract(view);
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The window a step goes to: the dialog on top, else the activity's. */
    static View target(Activity act) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : act.getWindow().getDecorView();
    }

    public static void step(Activity act, String line) throws Exception {
        String[] w = line.trim().split("\\s+", 2);
        String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
        View root = target(act);
        View focus = root.findFocus() != null ? root.findFocus() : root;
        switch (w[0]) {
            case "key": {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + a[0]);
                if (root.findFocus() == null) {
                    // A key pressed in touch mode leaves it and gives a view focus, as Android does.
                    root.requestFocusFromTouch();
                    focus = root.findFocus() != null ? root.findFocus() : root;
                }
                focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                hold(act);
                focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "tap":
                touch(root, MotionEvent.ACTION_DOWN, a[0], a[1]);
                hold(act);
                touch(root, MotionEvent.ACTION_UP, a[0], a[1]);
                break;
            case "drag":
                touch(root, MotionEvent.ACTION_DOWN, a[0], a[1]);
                hold(act);
                touch(root, MotionEvent.ACTION_MOVE, a[2], a[3]);
                hold(act);
                touch(root, MotionEvent.ACTION_UP, a[2], a[3]);
                break;
            case "type":
                find(root, EditText.class).setText(w.length > 1 ? w[1] : "");
                break;
            case "wait":
                wait(act, Integer.parseInt(a[0]));
                return;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        wait(act, 1);
    }

    /** Keeps a press down for a frame and until a frame begun after the press is drawn, so the game thread sees it. */
    private static void hold(Activity act) throws Exception {
        DeviceSurface shadow = surface(act);
        int next = shadow == null ? 0 : shadow.locked + 1;
        wait(act, 1);
        for (int i = 0; i < 200 && shadow != null && shadow.locked > 0 && shadow.posted < next; i++) {
            Thread.sleep(10);
        }
    }

    private static void touch(View root, int action, String x, String y) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, action, Float.parseFloat(x), Float.parseFloat(y), 0));
    }

    /** The screen as a person sees it: the activity's views with the game's surface in their place, the showing dialogs on top. */
    public static Bitmap screen(Activity act) {
        View decor = act.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        decor.draw(canvas);
        DeviceSurface surface = surface(act);
        if (surface != null && surface.frame != null) {
            int[] at = new int[2];
            surface.view.getLocationInWindow(at);
            canvas.drawBitmap(surface.frame, at[0], at[1], null);
        }
        // The showing dialogs' windows (text editor, menus, alerts) on top, each where it lies on the screen.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                int[] at = new int[2];
                window.getLocationOnScreen(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                window.draw(canvas);
                canvas.restore();
            }
        }
        return shot;
    }

    /** Starts the stand-ins for the game server and the passport server, and gives the app properties that point the app at them. */
    public static String startServers() throws Exception {
        stubs.GameServer game = new stubs.GameServer(0);
        stubs.PassportServer passport = new stubs.PassportServer(0, "127.0.0.1:" + game.port());
        return "passport=127.0.0.1:" + passport.port() + ",cmwap=127.0.0.1:" + passport.port() + ",loopback=127.0.0.1";
    }

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        String out = System.getProperty("play.out", "target/play");
        new File(out).mkdirs();
        activity = start(startServers() + "," + System.getProperty("play.props", ""));
        List<String> steps = Files.readAllLines(Paths.get(System.getProperty("play.script")));
        int n = 0;
        save(out, n++);
        for (String line : steps) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                System.out.println("step " + n + ": " + line);
                step(activity, line);
                save(out, n++);
            }
        }
    }

    private void save(String out, int n) throws Exception {
        try (FileOutputStream f = new FileOutputStream(new File(out, String.format("%03d.png", n)))) {
            screen(activity).compress(Bitmap.CompressFormat.PNG, 100, f);
        }
    }
}
