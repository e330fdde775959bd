/*
 * Shows a draggable icon in its own window over the activity and uses it to drive a WiFi debugging
 * session. A single shared instance is built from the first activity passed to getInstance.
 * addToWindow and removeFromWindow attach and detach it, and attaching starts a timer that dims it
 * until the next touch. A short tap that did not drag opens the WiFi dialog, whose listener stores
 * the chosen SSID and reconnects through ClientConnectionManager. Connection results, upload
 * progress, scripts to run and start info come back through connectListener, which updates the
 * dialogs, launches the app or restarts it; setProjectInfo must come before setActive(true), which
 * starts the session with those values.
 */
package com.uzmap.pkg.uzcore.floatball;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.internal.debug.ClientConnectionManager;
import com.uzmap.pkg.internal.debug.ConnectListener;
import com.uzmap.pkg.internal.debug.FdConfiguration;
import com.uzmap.pkg.internal.debug.FdInfoDialog;
import com.uzmap.pkg.internal.debug.FdWifiDialog;
import com.uzmap.pkg.internal.image.ImageLoader;
import com.uzmap.pkg.internal.thread.UiThread;
import com.uzmap.pkg.internal.widget.BaseImageView;
import com.uzmap.pkg.uzcore.AppLauncher;
import com.uzmap.pkg.uzcore.DeviceInfo;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.external.ToastUtil;
import com.uzmap.pkg.uzcore.storage.PathManager;

public class FloatBall extends BaseImageView implements Runnable {

    /**
     * The one shared instance; getInstance creates it on the first call and ignores the activity
     * passed on later calls.
     */
    private static FloatBall instance;

    /**
     * 悬浮球的大小(dp转换为px)
     */
    private int size;
    /**
     * 窗口管理器
     */
    private WindowManager windowManager;
    /**
     * 描述此小球属于哪个界面的布局参数
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Subtracted from the raw touch Y so touches map into the window coordinates that layoutParams
     * uses.
     */
    private int statusBarHeight;
    /**
     * Supplies the window manager that hosts the ball, and its window focus decides whether
     * bringToFront starts EntranceActivity.
     */
    private Activity activity;
    /**
     * Last raw touch position, with the status bar height already removed from Y; moveToTouch
     * centres the ball on it.
     */
    private float rawX;
    private float rawY;
    /**
     * Touch position inside the view at ACTION_DOWN; later moves are compared against it to detect
     * a drag.
     */
    private float downX;
    private float downY;
    /**
     * 最小适应移动距离
     */
    private int touchSlop;
    /**
     * Uptime of ACTION_DOWN; a release within 400 ms of it counts as a tap.
     */
    private long downTime;
    /**
     * 是否处于实时移动状态
     */
    private boolean moved;
    /**
     * Both dialogs are created on first use and then reused.
     */
    private FdWifiDialog wifiDialog;
    private FdInfoDialog infoDialog;
    /**
     * True while a connect attempt is outstanding; it chooses which toast onWifiFailure shows.
     */
    private boolean connecting;

    /**
     * Milliseconds of idleness before run dims the ball; updateIcon replaces any value of 2000 or
     * less with 5000.
     */
    private int delay = 5 * 1000;

    /**
     * Tracks whether this view is currently added to windowManager, so adds and removes are not
     * repeated; isShown reports it.
     */
    private boolean attached;

    /**
     * When set and check returns true, a tap does not open the WiFi dialog.
     */
    private ShowCondition showCondition;

    /**
     * Events, messages, pause and start are forwarded to ClientConnectionManager only while this
     * is true.
     */
    private boolean active;

    private String projectId;

    private boolean debug;

    /**
     * Called when the user confirms an SSID in the WiFi dialog.
     */
    private FdWifiDialog.WifiListener wifiListener = new FdWifiDialog.WifiListener() {

        @Override
        public void onConnect(String ssid) {
            String currentSsid = FdConfiguration.getInstance(getContext()).getSsid();
            ClientConnectionManager ccm = ClientConnectionManager.getInstance(getContext());
            // The same SSID with a live connection needs no reconnect, so the dialog is just
            // closed as connected.
            if (ssid.equals(currentSsid) && ccm.isConnected()) {
                // 已经连接
                ToastUtil.show("WiFi调试已连接");
                dismissWifiDialog();

            } else {
                // Marks the attempt, so a later failure toast reports a failed connection rather
                // than just "not connected".
                connecting = true;
                FdConfiguration.getInstance(getContext()).setSsid(ssid);
                setDialogMessage("正在连接中...");
                ccm.reconnect();
            }
        }

    };

    /**
     * Receives the callbacks of ClientConnectionManager; each one is handed to a method of this
     * class.
     */
    private ConnectListener connectListener = new ConnectListener() {

        @Override
        public void onProgress(String fileName, int progress) {
            FloatBall.this.showProgress(progress);
        }

        @Override
        public void onError(int code) {
            // 1 表示连接成功
            if (1 == code) {
                onWifiSuccess();
            } else {
                onWifiFailure();
            }
        }

        @Override
        public void onExecutJs(String script) {
            // The second argument is true only for a non-null script ending in ".js".
            openApp(script, script != null && script.endsWith(".js"));

        }

        @Override
        public void UpdateProgress(String fileName, int msgFlag, int progress) {
            updateProgress(fileName, msgFlag, progress);

        }

        @Override
        public void conuploadSuccessnectfailure(String startInfo) {
            saveStartInfo(startInfo);

        }

    };

    /**
     * Private, so instances come only from getInstance.
     */
    private FloatBall(Activity activity) {
        super(activity);
        setScaleType(ScaleType.CENTER_CROP);
        this.activity = activity;
        Resources resources = activity.getResources();
        // The ball is a square of the platform's app icon size, in pixels.
        size = resources.getDimensionPixelSize(android.R.dimen.app_icon_size);
        windowManager = activity.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        ViewConfiguration conf = ViewConfiguration.get(activity);
        // The division happens first: a scaled slop of 24 gives 8 and then 16, while a slop of 2
        // gives 0.
        touchSlop = (conf.getScaledTouchSlop() / 3) * 2; // 系统能识别的最小滑动距离的三分之二
        statusBarHeight = DeviceInfo.getInstance().statusBarHeight;

        // 初始化布局参数
        layoutParams = new WindowManager.LayoutParams();
        // 设置window type
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // 不获取焦点，且不拦截窗口以外的触摸事件
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // 设置浮动窗口高宽
        layoutParams.height = size;
        layoutParams.width = size;

        layoutParams.alpha = 1f;

        // 设置图片格式，效果为背景透明
        layoutParams.format = PixelFormat.TRANSPARENT;
        // 设置Gravity，让窗口显示在左上角
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 以屏幕左上角为原点，设置x、y初始值
        layoutParams.x = metrics.widthPixels - size;
        // Together with x above, a 1080x1920 screen and a 144 px ball start the ball at x 936,
        // flush with the right edge, and y 960, half way down.
        layoutParams.y = metrics.heightPixels / 2;

        // Uses the platform toast animation when the window is shown and hidden.
        layoutParams.windowAnimations = android.R.style.Animation_Toast;

        // The ball starts disabled; onWifiSuccess enables it and onWifiFailure disables it again.
        applyEnabled(false);
    }

    public static FloatBall getInstance(Activity act) {
        if (instance == null) {
            instance = new FloatBall(act);
        }
        return instance;
    }

    /**
     * Brings the app forward, then shows the progress in the shared info dialog with an empty file
     * name and flag 0.
     */
    private void showProgress(int progress) {
        bringToFront();
        if (infoDialog == null) {
            infoDialog = new FdInfoDialog(getContext());
            infoDialog.init();
        }
        infoDialog.update("", 0, progress);
        infoDialog.show();
    }

    private void setDialogMessage(String msg) {
        if (wifiDialog != null && wifiDialog.isShowing()) {
            wifiDialog.setMessage(msg);
        }
    }

    /**
     * Only updates an info dialog that showProgress has already created; updates arriving before
     * that are dropped.
     */
    private void updateProgress(String fileName, int msgFlag, int progress) {
        if (infoDialog != null) {
            infoDialog.update(fileName, msgFlag, progress);
        }
    }

    /**
     * Brings the app forward first, then hands the script to the AppLauncher of the context
     * activity.
     */
    private void openApp(final String scriptCmd, final boolean isBundleJs) {
        bringToFront();
        AppLauncher.get((Activity) getContext()).launch(scriptCmd, isBundleJs);
    }

    /**
     * Closes the progress dialog and writes startInfo to startInfo.txt under the project path only
     * while previewing. It then restarts the launcher with an empty argument; with no AppLauncher
     * nothing is written or restarted.
     */
    private void saveStartInfo(String startInfo) {
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        AppLauncher helper = AppLauncher.get((Activity) getContext());
        if (helper == null) {
            return;
        }
        if (helper.isPreviewing()) {
            String path =
                    PathManager.getInstance().getProjectPath(projectId)
                            + "startInfo.txt";

            UZCoreUtil.writeString(path, startInfo, false);
        }

        helper.restart("");
    }

    /**
     * Restores full opacity and removes any pending dim, so a touch always shows the ball at full
     * alpha.
     */
    private void cancelFade() {
        resetAlpha();
        this.removeCallbacks(this);
    }

    /**
     * Posts this Runnable, so run dims the ball after delay milliseconds.
     */
    private void scheduleFade() {
        this.postDelayed(this, delay);
    }

    /**
     * Centres the ball on the finger: a touch at raw (500, 800) with a 144 px ball puts the window
     * at (428, 728).
     */
    private void moveToTouch() {
        layoutParams.x = (int) (rawX - size / 2);
        layoutParams.y = (int) (rawY - size / 2);
        windowManager.updateViewLayout(this, layoutParams);
    }

    private void dim() {
        layoutParams.alpha = 0.4f;
        windowManager.updateViewLayout(this, layoutParams);
    }

    private void resetAlpha() {
        layoutParams.alpha = 1f;
        windowManager.updateViewLayout(this, layoutParams);
    }

    public void bringToFront() {
        // Without window focus the activity is behind something else. Starting EntranceActivity
        // from the application context needs FLAG_ACTIVITY_NEW_TASK, and SINGLE_TOP reuses an
        // instance that is already on top.
        if (!activity.hasWindowFocus()) {
            Intent intent = new Intent(getContext(), EntranceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Reuses one dialog and sets its listener again each time, showing it only if it is not
     * already visible.
     */
    private void showWifiDialog() {
        if (wifiDialog == null) {
            wifiDialog = new FdWifiDialog(getContext());
            wifiDialog.init();
        }

        wifiDialog.setWifiListener(wifiListener);

        if (!wifiDialog.isShowing()) {
            wifiDialog.show();
        }
    }

    /**
     * Clearing connecting here means a failure reported later shows the "not connected" toast.
     */
    private void dismissWifiDialog() {
        if (wifiDialog != null && wifiDialog.isShowing()) {
            wifiDialog.onConnected();
        }
        connecting = false;
    }

    private void hideDialog() {
        if (wifiDialog != null && wifiDialog.isShowing()) {
            wifiDialog.onConnectFailed();
        }
    }

    /**
     * The dialog, enabled state and toast changes are posted through UiThread rather than made
     * inside the listener callback.
     */
    private void onWifiSuccess() {
        // Set before posting; the posted dismissWifiDialog clears it again.
        connecting = true;
        UiThread.post(new Runnable() {

            @Override
            public void run() {
                dismissWifiDialog();
                applyEnabled(true);
                ToastUtil.show("WiFi调试已连接");
            }
        });
    }

    /**
     * Shows the failure toast when connecting marks an attempt, otherwise the plain "not
     * connected" toast.
     */
    private void onWifiFailure() {
        UiThread.post(new Runnable() {

            @Override
            public void run() {
                applyEnabled(false);
                hideDialog();
                ToastUtil.show(connecting ? "连接失败！\n请检查ip和port，确保手机和IDE在同一个WiFi下" :
                        "WiFi调试未连接");
            }
        });
    }

    /**
     * A tap opens the WiFi dialog only when the session is active and no ShowCondition suppresses
     * it.
     */
    private void maybeShowWifiDialog() {
        boolean showWifiDialog = true;
        if (showCondition != null) {
            showWifiDialog = !showCondition.check();
        }

        if (showWifiDialog && isActive()) {
            showWifiDialog();
        }
    }

    /**
     * fadeTime becomes the dim delay: 1500 or 2000 become 5000, while 3000 is kept. A null
     * drawable leaves the current image in place.
     */
    public void updateIcon(int fadeTime, Drawable indicator) {
        this.delay = fadeTime;
        if (this.delay <= 2 * 1000 ) {
            this.delay = 5 * 1000;
        }

        if (indicator != null) {
            setImageDrawable(indicator);
        }
    }

    /**
     * A null path skips loading and only updates the delay; a load that yields null also leaves
     * the image unchanged.
     */
    public void setIconFromPath(int fadeTime, String icon) {
        Drawable iconDrawable = null;
        if (icon != null) {
            iconDrawable = ImageLoader.getInstance().loadDrawable(icon, getContext());
        }
        updateIcon(fadeTime, iconDrawable);
    }

    public final void sendEvent(int type, String who, String message) {
        if (isActive()) {
            ClientConnectionManager.getInstance(getContext()).sendEvent(type, who, message);
        }
    }

    public void setShowCondition(ShowCondition con) {
        this.showCondition = con;
    }

    public final void sendMessage(String channel, String message, String cbId) {
        if (isActive()) {
            ClientConnectionManager.getInstance(getContext()).sendMessage(channel, message, cbId);
        }
    }

    /**
     * Starting uses the projectId and debug set by setProjectInfo, so that call must come first;
     * passing false only clears the flag.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            ClientConnectionManager ccm = ClientConnectionManager.getInstance(getContext());
            ccm.init(debug, projectId, UZCoreUtil.getUzVersion());
            ccm.setConnectListener(connectListener);
            ccm.start();
        }
    }

    public void setProjectInfo(boolean debug, String projectId) {
        this.projectId = projectId;
        this.debug = debug;
    }

    public boolean isActive() {
        return active;
    }

    public void pauseSession() {
        if (isActive()) {
            ClientConnectionManager.getInstance(getContext()).pause();
        }
    }

    /**
     * Sets the view's enabled state; the connection callbacks turn it on after success and off
     * after failure.
     */
    public void applyEnabled(boolean enable) {
        if (enable) {
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }

    public void startSession() {
        if (isActive()) {
            ClientConnectionManager.getInstance(getContext()).start();
        }
    }

    /**
     * removeViewImmediate detaches the view right away, which runs onDetachedFromWindow and
     * cancels the fade.
     */
    public void removeFromWindow() {
        if (this.attached) {
            windowManager.removeViewImmediate(this);
            this.attached = false;
        }

    }

    /**
     * Guarded by attached so the view is never added twice; attaching runs onAttachedToWindow,
     * which schedules the first dim.
     */
    public void addToWindow() {
        if (!this.attached) {
            windowManager.addView(this, layoutParams);
            this.attached = true;
        }
    }

    /**
     * Reports attachment to the window manager rather than the view's own visibility.
     */
    @Override
    public boolean isShown() {
        return attached;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleFade();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelFade();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so the pointer actions of extra fingers fall through the switch
        // unhandled.
        int action = event.getAction();
        rawX = event.getRawX();
        // 减去系统状态栏的高度，得到悬浮窗坐标系中的位置
        rawY = event.getRawY() - statusBarHeight;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A touch cancels any pending dim and restores full opacity.
                cancelFade();
                downX = event.getX();
                downY = event.getY();
                downTime = SystemClock.uptimeMillis();
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            // Cancel is handled like a release: the dim timer restarts and the drag state resets.
            case MotionEvent.ACTION_UP: {
                scheduleFade();
                downY = 0;
                downX = 0;
                // A release within 400 ms that never passed the slop counts as a tap; a longer
                // press or a drag does nothing here.
                if (SystemClock.uptimeMillis() - downTime <= 400) {
                    if (!moved) {
                        maybeShowWifiDialog();
                    }
                }
                moved = false;
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX(), y = event.getY();
                // Once either axis is more than touchSlop from the down point, the ball follows
                // the finger and the gesture counts as a drag; each later move is measured from
                // that same down point.
                if (Math.abs(x - downX) > touchSlop
                        || Math.abs(y - downY) > touchSlop) {
                    moveToTouch();
                    moved = true;
                }
            }
            break;
        }
        // The base handler still runs, so the view's own press and click handling apply.
        return super.onTouchEvent(event);
    }

    /**
     * Supplied by callers; check returning true keeps a tap from opening the WiFi dialog.
     */
    public static interface ShowCondition {

        public boolean check();
    }

    /**
     * Fade callback posted by scheduleFade; it lowers the window alpha to 0.4.
     */
    @Override
    public void run() {
        dim();
    }

    /**
     * Holds a code, a message and a flag; canRetry always returns false.
     */
    public static class Status {
        public int code = 0;
        public String message = null;
        public boolean flag = false;

        public Status(int code) {
            this.code = code;
        }

        public boolean canRetry() {
            return false;
        }
    }
}
