/*
 * Robolectric tests of FloatBall, the floating ball that is dragged, dims and opens a WiFi dialog,
 * and of its link to a desktop IDE, which a loopback ServerSocket plays here. Each test starts
 * with fresh singletons, cleared by reflection, and an EntranceActivity launched with a script.
 * connect() drives the whole path: active state, the failed first attempt, a tap, the address
 * typed into the dialog, the button click, the accept on the server socket, then the ball turning
 * enabled. Work on other threads is awaited by polling with waitFor, which idles the main looper
 * between checks so that posted callbacks can run.
 */
package com.uzmap.pkg.uzcore.floatball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.internal.debug.ClientConnectionManager;
import com.uzmap.pkg.internal.debug.FdConfiguration;
import com.uzmap.pkg.internal.debug.FdInfoDialog;
import com.uzmap.pkg.internal.debug.FdWifiDialog;
import com.uzmap.pkg.uzcore.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {

    /**
     * Toast text the tests expect when a connection attempt fails.
     */
    private static final String HINT = "连接失败！\n请检查ip和port，确保手机和IDE在同一个WiFi下";

    private ActivityController<EntranceActivity> controller;
    private EntranceActivity activity;
    private FloatBall ball;
    private ServerSocket ide;
    /**
     * Size in pixels that the position checks expect the ball to have, taken from the platform's
     * app icon dimension.
     */
    private int size;

    @Before
    public void setUp() throws Exception {
        // Both classes keep a singleton in a static field named instance. Nulling it gives each
        // test a new ball and a new connection manager instead of the previous test's state.
        for (Class<?> type : new Class<?>[] {FloatBall.class, ClientConnectionManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Started with a script, so the activity is previewing.
        controller = Robolectric.buildActivity(EntranceActivity.class,
                new Intent().putExtra("script", "index.html")).setup();
        activity = controller.get();
        ball = FloatBall.getInstance(activity);
        size = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        // Port 0 lets the system pick a free port, with a backlog of 5 and loopback only. The
        // five-second accept timeout makes a missed connection fail the test instead of hanging
        // it.
        ide = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ide.setSoTimeout(5000);
    }

    @After
    public void tearDown() throws Exception {
        ide.close();
        // Closes any open link so that its reader thread sees the socket close and ends.
        ClientConnectionManager.getInstance(activity).pause();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which under Robolectric run only when the test
        // lets them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 250 times at 20 ms, about five seconds, idling the looper each round so results
     * from the I/O thread reach the main thread. The test fails if the condition never holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 250 && !ok; i++) {
            Thread.sleep(20);
            idle();
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) ball.getLayoutParams();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Sent straight to the ball with equal down and event times and no meta state; the drag
        // test shows the ball reads these as screen coordinates.
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap() {
        // Down and up at one point with no move between them, so the touch is a tap, not a drag;
        // idling afterwards lets whatever the tap posts run.
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        idle();
    }

    /**
     * Depth-first search that returns the first view of the type, the starting view included, or
     * null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(Dialog dialog, Class<T> type) {
        return find(dialog.getWindow().getDecorView(), type);
    }

    /** With no address saved the first connection fails: the dialog opens after that. */
    private void activate() throws InterruptedException {
        ball.setActive(true);
        // Waits until the failed first attempt has come back to the main thread as a toast.
        waitFor(() -> "WiFi调试未连接".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Shows the ball, active, and connects it through the WiFi dialog to the test's IDE. */
    private Socket connect() throws Exception {
        // Sets the debug flag and the project id A1, which the hello line later carries.
        ball.setProjectInfo(true, "A1");
        activate();
        ball.addToWindow();
        // Active, with no show condition set, so the tap opens the WiFi dialog.
        tap();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText address = find(dialog, EditText.class);
        address.setText("127.0.0.1:" + ide.getLocalPort());
        find(dialog, Button.class).performClick();
        // The status text, the second child of the field's parent, must change as soon as the
        // button is clicked, before the IDE side accepts.
        assertEquals("正在连接中...", ((TextView) ((ViewGroup) address.getParent()).getChildAt(1)).getText().toString());
        // Blocks until the manager's I/O thread connects, or throws after the five-second timeout.
        Socket peer = ide.accept();
        // The ball turning enabled is the test's sign that the link is live.
        waitFor(ball::isEnabled);
        assertFalse(dialog.isShowing());
        assertEquals("WiFi调试已连接", ShadowToast.getTextOfLatestToast());
        return peer;
    }

    @Test
    public void addToWindowShowsTheBallAtTheRightEdgeAndRemoveTakesItOut() {
        // Adding twice here, and removing twice below, checks that neither call fails when the
        // ball is already in that state.
        ball.addToWindow();
        ball.addToWindow();
        idle();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        assertTrue(ball.isShown() && ball.isAttachedToWindow());
        // Expected start: flush with the right edge and at half the screen height; on a
        // 480-pixel-wide screen with a 48-pixel ball, x is 432.
        assertEquals(metrics.widthPixels - size, params().x);
        assertEquals(metrics.heightPixels / 2, params().y);

        ball.removeFromWindow();
        ball.removeFromWindow();
        idle();
        assertFalse(ball.isShown() || ball.isAttachedToWindow());
    }

    @Test
    public void dragPastTheSlopMovesTheBallUnderTheFinger() {
        ball.addToWindow();
        idle();
        int x = params().x;
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A one-pixel move stays within the touch slop, so the ball must not move.
        touch(MotionEvent.ACTION_MOVE, 11, 11);
        assertEquals(x, params().x);

        touch(MotionEvent.ACTION_MOVE, 100, 300);
        // Past the slop the ball centres under the finger: x is the finger's x minus half the
        // size, e.g. 100 − 24 = 76 for a 48-pixel ball, and y also subtracts the status bar
        // height.
        assertEquals(100 - size / 2, params().x);
        assertEquals(300 - DeviceInfo.getInstance().statusBarHeight - size / 2, params().y);
    }

    @Test
    public void ballDimsAfterTheDelayAndATouchRestoresIt() throws Exception {
        ColorDrawable icon = new ColorDrawable(0xFF2266CC);
        // The ball must show the very drawable passed in.
        ball.updateIcon(1500, icon);
        assertSame(icon, ball.getDrawable());
        ball.addToWindow();
        idle();
        // The ball dims after 5000 ms: at 4999 ms alpha is still 1, and one more millisecond
        // brings it to 0.4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(1f, params().alpha, 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(0.4f, params().alpha, 0f);
        // A touch down alone restores full alpha at once, without waiting for the up.
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(1f, params().alpha, 0f);

        File file = new File(activity.getFilesDir(), "ball.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8×8 PNG in app storage, for setIconFromPath to decode into a BitmapDrawable.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ball.setIconFromPath(3000, file.getPath());
        assertTrue(ball.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void tapOpensTheWifiDialogOnlyWhenActiveAndAllowed() throws Exception {
        ball.addToWindow();
        idle();
        // The ball is not active yet, so the tap opens no dialog.
        tap();
        assertNull(ShadowDialog.getLatestDialog());

        activate();
        // A show condition that returns true blocks the dialog; only false lets the tap open it.
        ball.setShowCondition(() -> true);
        tap();
        assertNull(ShadowDialog.getLatestDialog());

        ball.setShowCondition(() -> false);
        tap();
        assertTrue(ShadowDialog.getLatestDialog() instanceof FdWifiDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void connectSavesTheAddressAndEnablesTheBallOrToastsTheHint() throws Exception {
        connect();
        // A successful connect saves the typed address in FdConfiguration, read back here through
        // getSsid.
        assertEquals("127.0.0.1:" + ide.getLocalPort(), FdConfiguration.getInstance(activity).getSsid());

        // The same address while connected only closes the dialog.
        tap();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicked while the field still holds the connected address.
        find(dialog, Button.class).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(ball.isEnabled());

        // Binding and then closing yields a loopback port that refuses connections, so the attempt
        // fails at once instead of waiting out a timeout.
        ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        refusing.close();
        tap();
        // The test assumes the tap shows the same dialog instance again, so it edits that one.
        find(dialog, EditText.class).setText("127.0.0.1:" + refusing.getLocalPort());
        find(dialog, Button.class).performClick();
        // A failed link disables the ball, closes the dialog and shows the hint toast.
        waitFor(() -> !ball.isEnabled());
        assertFalse(dialog.isShowing());
        assertEquals(HINT, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sessionSendsOnlyWhileActiveAndPausesAndResumes() throws Exception {
        // The IDE side reads what the manager writes: one UTF-8 JSON object per line.
        BufferedReader in = new BufferedReader(new InputStreamReader(connect().getInputStream(), "UTF-8"));
        assertEquals("{\"cmd\":\"hello\",\"debug\":true,\"projectId\":\"A1\",\"version\":\"1.0.0\"}", in.readLine());
        ball.sendEvent(1, "app", "ready");
        ball.setActive(false);
        // Sent while inactive, so it must be dropped: the two lines read next are the event sent
        // before it and the message sent after.
        ball.sendMessage("dropped", "x", "0");
        ball.setActive(true);
        ball.sendMessage("log", "hi", "7");
        assertEquals("{\"cmd\":\"event\",\"type\":1,\"who\":\"app\",\"message\":\"ready\"}", in.readLine());
        assertEquals("{\"cmd\":\"message\",\"channel\":\"log\",\"message\":\"hi\",\"cbId\":\"7\"}", in.readLine());

        ball.pauseSession();
        // pauseSession closes the socket, so the IDE side reads end of stream, which is null.
        assertNull(in.readLine());
        ball.startSession();
        in = new BufferedReader(new InputStreamReader(ide.accept().getInputStream(), "UTF-8"));
        assertTrue(in.readLine().startsWith("{\"cmd\":\"hello\""));
    }

    @Test
    public void ideCommandsShowProgressLaunchTheScriptAndSaveStartInfo() throws Exception {
        // Autoflush sends each println at once; each line is one command.
        PrintWriter out = new PrintWriter(connect().getOutputStream(), true);
        out.println("{\"cmd\":\"progress\",\"file\":\"a.js\",\"progress\":30}");
        // A progress command makes the ball show an FdInfoDialog whose bar takes the percentage.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FdInfoDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        ProgressBar bar = find(info, ProgressBar.class);
        assertTrue(info.isShowing());
        assertEquals(30, bar.getProgress());

        // An update command changes the same dialog: the bar goes to 60 and the first child of the
        // bar's parent shows the file name.
        out.println("{\"cmd\":\"update\",\"file\":\"b.js\",\"flag\":1,\"progress\":60}");
        waitFor(() -> bar.getProgress() == 60);
        assertEquals("b.js", ((TextView) ((ViewGroup) bar.getParent()).getChildAt(0)).getText().toString());

        out.println("{\"cmd\":\"script\",\"script\":\"main.js\"}");
        waitFor(() -> {
            // getNextStartedActivity consumes each started intent, so every poll looks at the next
            // one and gets null until one has started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            return started != null && "main.js".equals(started.getStringExtra("script"))
                    && started.getBooleanExtra("bundleJs", false);
        });

        // startInfo closes the dialog and writes the info to projects/A1/startInfo.txt under the
        // files directory.
        out.println("{\"cmd\":\"startInfo\",\"info\":\"started\"}");
        waitFor(() -> !info.isShowing());
        File saved = new File(activity.getFilesDir(), "projects/A1/startInfo.txt");
        assertEquals("started", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertTrue(controller.get() != activity);
    }
}
