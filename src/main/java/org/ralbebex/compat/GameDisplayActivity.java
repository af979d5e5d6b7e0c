/*
 * Hosts the game's X server display and adds touch controls, a tools menu and launch diagnostics
 * on top of the base display activity. onCreate reads the launch extras into fields before calling
 * super.onCreate, because the overridden getIntent uses them to register the guest-output callback
 * and to prepare optional dialogue fonts. Guest output lines are matched into short signal strings
 * that are stored in bounded sets and logged once each. When an attempt id is present, a
 * main-thread handler keeps retrying until it can wrap the guest launcher's termination callback
 * through reflection. A restart of GameActivity is turned into finishing this task.
 */
package org.ralbebex.compat;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.winlator.XServerDisplayActivity;
import com.winlator.core.AppUtils;
import com.winlator.core.Callback;
import com.winlator.core.ProcessHelper;
import com.winlator.xserver.XKeycode;
import com.winlator.xserver.XServer;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameDisplayActivity extends XServerDisplayActivity {
    /**
     * Intent extra keys read only by onCreate and configureDialogue; ATTEMPT also tags every
     * LaunchDiagnostics record, and a null value turns off the guest exit monitor.
     */
    static final String ATTEMPT = "org.ralbebex.compat.LAUNCH_ATTEMPT";
    static final String DIALOGUE_FONT = "org.ralbebex.compat.DIALOGUE_FONT";
    static final String DIALOGUE_RESOURCE = "org.ralbebex.compat.DIALOGUE_RESOURCE";
    static final String DIALOGUE_RESOURCE_SHA = "org.ralbebex.compat.DIALOGUE_RESOURCE_SHA";
    static final String CAMERA_PLAYER = "org.ralbebex.compat.CAMERA_PLAYER";
    static final String TRACED_EXECUTABLE = "org.ralbebex.compat.TRACED_EXECUTABLE";
    private static final String TAG = "RalbeBexCompat";
    /**
     * startActivity treats an intent as a restart only when both flags are set; NEW_TASK alone
     * does not match.
     */
    private static final int RESTART_FLAGS =
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    /**
     * Menu item ids, also used as switch cases; DIRECT_TOUCH and TOUCHPAD are placed in group 1 so
     * that only one of them can be checked.
     */
    private static final int DIRECT_TOUCH = 1;
    private static final int TOUCHPAD = 2;
    private static final int CURSOR = 3;
    private static final int CONTROLS = 4;
    private static final int WASD = 5;
    private static final int KEYBOARD = 6;
    private static final int SYSTEM_KEYBOARD = 7;
    private static final int COMPAT_MENU = 8;
    private static final int RUNTIME_SETTINGS = 9;
    private static final int RUNTIME_INFO = 10;
    /**
     * With the 100 ms retry delay, 120 attempts give the launcher about 12 seconds to appear
     * before "guest-exit-monitor-not-ready" is recorded.
     */
    private static final int GUEST_MONITOR_RETRIES = 120;
    /**
     * Runs on lowercased lines, so it only needs lowercase hex; "could not load kernel32 ...
     * status 0x0000abcd" gives group 1 "0000abcd" and the signal "wine-kernel32-0000abcd".
     */
    private static final Pattern WINE_STATUS =
            Pattern.compile("\\bstatus (?:0x)?([0-9a-f]{8})\\b");
    /**
     * Example: "proot:info: pid 42: terminated with signal 9" gives "tinyproot-child-42-signal-9",
     * and "exited with status 3" gives "-exit-3"; exit status 0 is matched but never recorded.
     */
    private static final Pattern TRACE_EXIT =
            Pattern.compile("^proot:info: pid ([0-9]{1,10}): (exited with status|terminated with signal) ([0-9]{1,3})$");
    private static final Pattern TRACE_EXEC_ERROR =
            Pattern.compile("^ralbebex-native-trace launcher-exec-error ([0-9]{1,3})$");

    /**
     * Insertion-ordered and without duplicates, so each signal is logged once in first-seen order;
     * capped at 8 signals, or 19 with a traced executable. It also serves as the lock for both
     * sets.
     */
    private final Set<String> diagnostics = new LinkedHashSet<>();
    /**
     * Kept apart from diagnostics and capped at 5, so that many child exits cannot use up the main
     * signal budget.
     */
    private final Set<String> childExitDiagnostics = new LinkedHashSet<>();
    /**
     * Held in a field so that onDestroy removes the same callback instance that getIntent
     * registered.
     */
    private final Callback<String> guestOutput = this::recordGuestSignal;
    private final Handler monitorHandler = new Handler(Looper.getMainLooper());
    private final Runnable attachGuestMonitor = this::watchGuestExit;
    /**
     * Volatile because getIntent reads it and may clear it on a non-main thread, while
     * configureDialogue sets it on the main thread.
     */
    private volatile UnityDialogueFont dialogueFont;
    private UnityTextResources dialogueResources;
    private boolean translatedDialogue;
    private DisplayFrameRate displayFrameRate;
    private boolean displayReady;
    private boolean showMouseCursor;
    private GameTouchInput touchInput;
    private TouchControls touchControls;
    private WineTargetTrace targetTrace;
    private String attempt;
    /**
     * True only while super.onCreate runs; getIntent adds the debug callback only inside this
     * window.
     */
    private boolean creatingDisplay;
    private int guestMonitorAttempts;
    private boolean systemKeyboardRequested;
    private boolean cameraPlayer;

    /**
     * Does nothing unless the font extra is present. Text resources are built only when both the
     * id and the digest are given, and the container id defaults to 0.
     */
    void configureDialogue(Intent intent, File rootDirectory) {
        if (!intent.hasExtra(DIALOGUE_FONT))
            return;
        translatedDialogue = intent.getBooleanExtra(DIALOGUE_FONT, false);
        String resourceId = intent.getStringExtra(DIALOGUE_RESOURCE);
        String resourceDigest = intent.getStringExtra(DIALOGUE_RESOURCE_SHA);
        if (resourceId != null && resourceDigest != null)
            dialogueResources = new UnityTextResources(rootDirectory, resourceId, resourceDigest);
        dialogueFont = new UnityDialogueFont(rootDirectory,
                intent.getIntExtra("container_id", 0), translatedDialogue,
                new File("/system/fonts/NotoSansCJK-Regular.ttc"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses super.getIntent so that reading extras here neither registers the output callback
        // nor starts font preparation.
        var launchIntent = super.getIntent();
        attempt = launchIntent.getStringExtra(ATTEMPT);
        cameraPlayer = launchIntent.getBooleanExtra(CAMERA_PLAYER, false);
        configureDialogue(launchIntent, getFilesDir());
        String executable = launchIntent.getStringExtra(TRACED_EXECUTABLE);
        if (executable != null && !executable.isEmpty())
            targetTrace = new WineTargetTrace(executable.toLowerCase(Locale.ROOT));
        // The finally block clears the flag even if super.onCreate throws, so later getIntent
        // calls never add the callback again.
        creatingDisplay = true;
        try {
            super.onCreate(savedInstanceState);
        } finally {
            creatingDisplay = false;
        }
        // The base setup may finish the activity; returning here keeps the view-dependent code
        // below from running on a display that was never built.
        if (isFinishing())
            return;
        // Lets onWindowFocusChanged know that getXServerView is set up before it touches the
        // renderer.
        displayReady = true;
        displayFrameRate = new DisplayFrameRate(this, getXServerView(),
                RuntimeSettings.targetHz(this));
        showMouseCursor = getPreferences(MODE_PRIVATE).getBoolean("showMouseCursor", false);
        if (!showMouseCursor)
            getXServerView().getRenderer().setCursorVisible(false);
        // Direct touch is the default until the user picks touchpad mode in the menu.
        boolean directTouch = getPreferences(MODE_PRIVATE).getBoolean("directTouch", true);
        touchInput = new GameTouchInput(getInputControlsView().getTouchpadView(),
                getScreenInfo(), getXServerView().getRenderer(), getXServer(), directTouch);
        attachTools(touchInput);
        Log.i(TAG, "runtime-signal=direct-touch-ready package=" + getPackageName());
        Log.i(TAG, "runtime-display-created package=" + getPackageName());
        // Posted rather than called directly, so the first reflective attempt runs after onCreate
        // has returned.
        if (attempt != null)
            monitorHandler.post(attachGuestMonitor);
    }

    /**
     * Builds the on-screen key overlay and a 48 dp floating menu button in the top-right corner of
     * the content frame; touch mode is set before the button is added.
     */
    private void attachTools(GameTouchInput input) {
        var content = (FrameLayout) findViewById(android.R.id.content);
        var xServer = getXServer();
        // The overlay's key events go directly to the X server as injected press and release
        // events.
        touchControls = new TouchControls(content, new TouchKeyState.Sink<>() {
            @Override
            public void press(XKeycode key) {
                xServer.injectKeyPress(key);
            }

            @Override
            public void release(XKeycode key) {
                xServer.injectKeyRelease(key);
            }
        });
        touchControls.setWasd(getPreferences(MODE_PRIVATE).getBoolean("movementWasd", false));
        // The input asks pointerCaptured on demand, so a grab that starts or ends later is seen
        // without extra wiring.
        input.setCaptureProbe(() -> pointerCaptured(xServer));
        updateTouchMode(input);
        float density = getResources().getDisplayMetrics().density;
        var menu = new Button(this);
        menu.setText("\u22ef");
        menu.setTextColor(0xFFFFFFFF);
        menu.setTextSize(20f);
        menu.setContentDescription(touchControls.label("Game controls and tools",
                "游戏操作与工具"));
        menu.setPadding(0, 0, 0, 0);
        menu.setStateListAnimator(null);
        var button = new GradientDrawable();
        button.setColor(0xAA282D31);
        button.setCornerRadius(24f * density);
        // A 7 dp inset inside the 48 dp button leaves a 34 dp shape; at density 2 that is 96 px
        // outer, 68 px drawn and 48 px corner radius, so the ends are fully round.
        menu.setBackground(new InsetDrawable(button,
                Math.round(7f * density)));
        int size = Math.round(48f * density);
        var params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
        params.topMargin = params.rightMargin = Math.round(4f * density);
        content.addView(menu, params);
        menu.setOnClickListener(view -> showTools(menu, input));
    }

    /**
     * Reports the pointer as captured when the X server uses relative motion, or when a window
     * holds a grab that is not released with buttons and its cursor is missing or hidden.
     */
    static boolean pointerCaptured(XServer xServer) {
        if (xServer.isRelativeMouseMovement())
            return true;
        final var window = xServer.grabManager.getWindow();
        if (window == null || xServer.grabManager.isReleaseWithButtons())
            return false;
        final var cursor = window.attributes.getCursor();
        return cursor == null || !cursor.isVisible();
    }

    private void updateTouchMode(GameTouchInput input) {
        input.updateMode(cameraPlayer, touchControls.areGameControlsVisible(),
                touchControls.isKeyboardVisible(), showMouseCursor);
    }

    /**
     * Rebuilds the popup on every tap, so labels and check marks reflect current state. The
     * touch-mode check comes from the stored preference, not from the input object.
     */
    private void showTools(View anchor, GameTouchInput input) {
        var popup = new PopupMenu(this, anchor);
        popup.getMenu().add(Menu.NONE, CONTROLS, 0,
                touchControls.label("Touch controls", "触屏操作按钮")).setCheckable(true)
                .setChecked(touchControls.areGameControlsVisible());
        popup.getMenu().add(Menu.NONE, WASD, 1,
                touchControls.label("WASD movement", "使用 WASD 移动")).setCheckable(true)
                .setChecked(touchControls.isWasd());
        popup.getMenu().add(Menu.NONE, KEYBOARD, 2, touchControls.label(
                touchControls.isKeyboardVisible() ? "Hide keyboard" : "Windows keyboard",
                touchControls.isKeyboardVisible() ? "收起键盘" : "Windows 键盘"));
        popup.getMenu().add(Menu.NONE, SYSTEM_KEYBOARD, 3,
                touchControls.label("System keyboard", "系统输入法"));
        popup.getMenu().add(1, DIRECT_TOUCH, 4,
                touchControls.label("Direct touch", "直接点按"));
        popup.getMenu().add(1, TOUCHPAD, 5,
                touchControls.label("Touchpad mouse", "触控板鼠标"));
        popup.getMenu().setGroupCheckable(1, true, true);
        boolean direct = getPreferences(MODE_PRIVATE).getBoolean("directTouch", true);
        popup.getMenu().findItem(direct ? DIRECT_TOUCH : TOUCHPAD).setChecked(true);
        popup.getMenu().add(Menu.NONE, CURSOR, 6,
                touchControls.label("Show mouse pointer", "显示鼠标指针"))
                .setCheckable(true).setChecked(showMouseCursor);
        popup.getMenu().add(Menu.NONE, COMPAT_MENU, 7,
                touchControls.label("Compatibility menu", "兼容环境菜单"));
        popup.getMenu().add(Menu.NONE, RUNTIME_SETTINGS, 8,
                touchControls.label("Runtime settings", "运行设置"));
        popup.getMenu().add(Menu.NONE, RUNTIME_INFO, 9,
                touchControls.label("Runtime information", "运行信息"));
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                // Both modes share one handler; the choice is applied to the input and saved for
                // the next launch.
                case DIRECT_TOUCH, TOUCHPAD -> {
                    boolean useDirect = item.getItemId() == DIRECT_TOUCH;
                    input.setDirect(useDirect);
                    getPreferences(MODE_PRIVATE).edit().putBoolean("directTouch", useDirect).apply();
                }
                case CURSOR -> {
                    showMouseCursor = !showMouseCursor;
                    getXServerView().getRenderer().setCursorVisible(showMouseCursor);
                    getPreferences(MODE_PRIVATE).edit()
                            .putBoolean("showMouseCursor", showMouseCursor).apply();
                }
                // Control visibility is toggled for this session only; unlike WASD, it is not
                // saved.
                case CONTROLS -> {
                    touchControls.setGameControlsVisible(!touchControls.areGameControlsVisible());
                }
                case WASD -> {
                    touchControls.setWasd(!touchControls.isWasd());
                    getPreferences(MODE_PRIVATE).edit()
                            .putBoolean("movementWasd", touchControls.isWasd()).apply();
                }
                case KEYBOARD -> {
                    touchControls.toggleKeyboard();
                }
                // The keyboard is only requested here. It opens from the dismiss listener once the
                // popup is gone and the window has focus again.
                case SYSTEM_KEYBOARD -> {
                    touchControls.hideKeyboard();
                    touchControls.releaseAll();
                    systemKeyboardRequested = true;
                }
                case COMPAT_MENU -> {
                    touchControls.releaseAll();
                    // Calls the base back handling directly, which skips this class's
                    // keyboard-hiding branch.
                    super.onBackPressed();
                }
                case RUNTIME_SETTINGS -> {
                    touchControls.releaseAll();
                    RuntimeSettings.show(this);
                }
                case RUNTIME_INFO -> {
                    touchControls.releaseAll();
                    RuntimeSettings.showInfo(this);
                }
                // Returning false for unknown ids also skips the updateTouchMode call below.
                default -> {
                    return false;
                }
            }
            // Every handled item may change controls, keyboard or cursor visibility, so the touch
            // mode is recomputed afterwards.
            updateTouchMode(input);
            return true;
        });
        popup.setOnDismissListener(menu -> showRequestedSystemKeyboard());
        popup.show();
    }

    /**
     * The request flag is cleared only when the keyboard is actually shown. Without focus it stays
     * set for onWindowFocusChanged to retry, until onPause drops it.
     */
    private void showRequestedSystemKeyboard() {
        if (!systemKeyboardRequested || !hasWindowFocus() || isFinishing())
            return;
        systemKeyboardRequested = false;
        AppUtils.showKeyboard(this);
    }

    /**
     * Back first closes the Windows keyboard overlay and updates touch mode; only when it is
     * hidden does back reach the base handling.
     */
    @Override
    public void onBackPressed() {
        if (touchControls != null && touchControls.isKeyboardVisible()) {
            touchControls.hideKeyboard();
            if (touchInput != null)
                updateTouchMode(touchInput);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Held keys and touches are released before the base handler runs, so no key stays pressed
        // while the window is in the background.
        if (!hasFocus && touchControls != null)
            touchControls.releaseAll();
        if (!hasFocus && touchInput != null)
            touchInput.cancel();
        super.onWindowFocusChanged(hasFocus);
        // The cursor is hidden again on each focus gain when the pointer preference is off, but
        // only after onCreate has set up the display.
        if (hasFocus && displayReady && !showMouseCursor)
            getXServerView().getRenderer().setCursorVisible(false);
        if (hasFocus)
            showRequestedSystemKeyboard();
    }

    @Override
    public void onPause() {
        if (displayFrameRate != null)
            displayFrameRate.pause();
        // A pending system keyboard request does not survive a pause.
        systemKeyboardRequested = false;
        if (touchControls != null)
            touchControls.releaseAll();
        if (touchInput != null)
            touchInput.cancel();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (displayFrameRate != null)
            displayFrameRate.resume(RuntimeSettings.targetHz(this));
    }

    /**
     * The english flag picks the English or Chinese text; before onCreate completes, only a "not
     * ready" message is returned.
     */
    String displayRateReport(boolean english) {
        return displayFrameRate == null
                ? (english ? "Display not ready." : "显示尚未就绪。")
                : displayFrameRate.report(english);
    }

    void applyDisplayPreference() {
        if (displayFrameRate != null)
            displayFrameRate.resume(RuntimeSettings.targetHz(this));
    }

    /**
     * The base activity's getIntent callers trigger side work here: callback registration while
     * the display is being created, and font preparation when called off the main thread.
     */
    @Override
    public Intent getIntent() {
        var intent = super.getIntent();
        if (creatingDisplay)
            ProcessHelper.addDebugCallback(guestOutput);
        var font = dialogueFont;
        // Font preparation is optional and only runs off the main thread; failures are logged, not thrown.
        if (font != null && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                if (font.prepare())
                    Log.i(TAG, "Unity dialogue font updated");
            } catch (IOException | RuntimeException exception) {
                // A failed font preparation clears the field, so later off-main calls stop
                // retrying it. A failure of the text resources is only logged and leaves the font
                // in place.
                dialogueFont = null;
                Log.w(TAG, "Optional Unity font fallback unavailable", exception);
            }
            if (dialogueResources != null) {
                try {
                    dialogueResources.prepare(translatedDialogue, font);
                } catch (IOException | RuntimeException exception) {
                    Log.w(TAG, "Optional Unity UI font fallback unavailable", exception);
                }
            }
        }
        return intent;
    }

    @Override
    protected void onDestroy() {
        if (displayFrameRate != null)
            displayFrameRate.close();
        if (touchControls != null)
            touchControls.releaseAll();
        if (touchInput != null)
            touchInput.cancel();
        // Removes any pending monitor retry, so watchGuestExit does not run after destruction.
        monitorHandler.removeCallbacks(attachGuestMonitor);
        ProcessHelper.removeDebugCallback(guestOutput);
        super.onDestroy();
    }

    /**
     * An exception stops the monitor for good after a single signal. A false result reschedules it
     * every 100 ms; attempts 1 to 119 retry, and the 120th failure records "not-ready".
     */
    private void watchGuestExit() {
        if (isFinishing() || isDestroyed())
            return;
        boolean attached;
        try {
            attached = attachGuestExitCallback();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            recordSignal("guest-exit-monitor-unavailable");
            return;
        }
        if (attached)
            return;
        if (++guestMonitorAttempts < GUEST_MONITOR_RETRIES)
            monitorHandler.postDelayed(attachGuestMonitor, 100L);
        else
            recordSignal("guest-exit-monitor-not-ready");
    }

    /**
     * Returns false, which triggers a retry, while the environment, the launcher component or its
     * existing termination callback is still null. Only a fully wired launcher gets wrapped.
     */
    private boolean attachGuestExitCallback() throws ReflectiveOperationException {
        var environmentField = XServerDisplayActivity.class.getDeclaredField("environment");
        environmentField.setAccessible(true);
        var environment = environmentField.get(this);
        if (environment == null)
            return false;
        var launcherClass = Class.forName(
                "com.winlator.xenvironment.components.GuestProgramLauncherComponent");
        var component = environment.getClass().getMethod("getComponent", Class.class)
                .invoke(environment, launcherClass);
        if (component == null)
            return false;
        var callbackField = launcherClass.getDeclaredField("terminationCallback");
        callbackField.setAccessible(true);
        @SuppressWarnings("unchecked")
        Callback<Integer> existing = (Callback<Integer>) callbackField.get(component);
        if (existing == null)
            return false;
        // The existing callback runs in finally, so the launcher's own exit handling still happens
        // even if recording the diagnostic throws.
        Callback<Integer> terminationCallback = status -> {
            try {
                LaunchDiagnostics.guestExit(this, attempt, status);
                Log.i(TAG, "guest-process-exit=" + status + " package=" + getPackageName());
            } finally {
                existing.call(status);
            }
        };
        launcherClass.getMethod("setTerminationCallback", Callback.class)
                .invoke(component, terminationCallback);
        recordSignal("guest-exit-monitor-ready");
        // Checked once, after the hook succeeds: whether the guest D: drive link and
        // winhandler.exe exist in the image file system.
        var winePrefix = new File(getFilesDir(), "imagefs/home/xuser/.wine");
        recordSignal(new File(winePrefix, "dosdevices/d:").isDirectory()
                ? "guest-drive-d-present" : "guest-drive-d-missing");
        recordSignal(new File(winePrefix, "drive_c/windows/winhandler.exe").isFile()
                ? "guest-winhandler-present" : "guest-winhandler-missing");
        return true;
    }

    /**
     * A MAIN intent for this package's GameActivity with both restart flags means the
     * compatibility runtime is exiting. It is recorded as an exit and the task is closed instead
     * of relaunching.
     */
    @Override
    public void startActivity(Intent intent) {
        ComponentName target = intent.getComponent();
        if (target != null
                && getPackageName().equals(target.getPackageName())
                && GameActivity.class.getName().equals(target.getClassName())
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && (intent.getFlags() & RESTART_FLAGS) == RESTART_FLAGS) {
            LaunchDiagnostics.record(this, attempt, "兼容环境已退出", null, false);
            Log.i(TAG, "runtime-exit package=" + getPackageName());
            finishAndRemoveTask();
            return;
        }
        super.startActivity(intent);
    }

    /**
     * Lines over 4096 characters are ignored. Loader errors are always classified; general startup
     * signals, native-trace lines, proot exits and the remaining trace checks apply only when a
     * traced executable was given.
     */
    private void recordGuestSignal(String raw) {
        if (raw == null || raw.length() > 4096)
            return;
        String line = raw.trim().toLowerCase(Locale.ROOT);
        String signal = WineStartupSignal.classifyLoaderError(line);
        if (signal == null && targetTrace != null)
            signal = WineStartupSignal.classify(line);
        if (signal != null) {
            recordSignal(signal);
            return;
        }
        // Unrecognized native-trace lines are consumed here without a signal, so they never reach
        // the Wine checks below.
        if (targetTrace != null && line.startsWith("ralbebex-native-trace ")) {
            Matcher matcher = TRACE_EXEC_ERROR.matcher(line);
            if (matcher.matches())
                recordSignal("native-launcher-exec-errno-" + matcher.group(1));
            else if (line.equals("ralbebex-native-trace launcher-ready"))
                recordSignal("native-launcher-ready");
            else if (line.equals("ralbebex-native-trace launcher-path-invalid"))
                recordSignal("native-launcher-path-invalid");
            else if (line.equals("ralbebex-native-trace launcher-environment-failed"))
                recordSignal("native-launcher-environment-failed");
            return;
        }
        if (targetTrace != null && line.startsWith("proot:info: ")) {
            Matcher matcher = TRACE_EXIT.matcher(line);
            if (!matcher.matches())
                return;
            // Only abnormal ends are kept: any signal termination, or an exit with a status other
            // than "0".
            boolean exited = "exited with status".equals(matcher.group(2));
            if (!exited || !"0".equals(matcher.group(3)))
                recordSignal(childExitDiagnostics, 5, "tinyproot-child-" + matcher.group(1)
                        + (exited ? "-exit-" : "-signal-") + matcher.group(3));
            return;
        }
        if (targetTrace != null && line.startsWith("box64") && line.contains(" built on "))
            recordSignal("box64-banner-observed");
        else if (line.startsWith("wine:") && line.contains("could not load kernel32")) {
            Matcher matcher = WINE_STATUS.matcher(line);
            recordSignal(matcher.find() ? "wine-kernel32-" + matcher.group(1)
                    : "wine-kernel32");
        } else if (line.startsWith("wine:") && line.contains("could not open working directory"))
            recordSignal("wine-working-directory");
        else if (line.startsWith("wine:") && line.contains("failed to start"))
            recordSignal("wine-launch-error");
        else if (targetTrace != null) {
            if (line.contains("trace:process:") || line.contains("trace:exec:"))
                recordSignal("wine-trace-observed");
            signal = targetTrace.classify(line);
            if (signal != null)
                recordSignal(signal);
        }
    }

    /**
     * The diagnostics cap grows from 8 to 19 when tracing is on, because tracing produces more
     * kinds of signals.
     */
    private void recordSignal(String signal) {
        recordSignal(diagnostics, targetTrace == null ? 8 : 19, signal);
    }

    /**
     * A signal is logged only if the set still has room and did not already hold it. Once the cap
     * is reached, new signals are dropped silently, and duplicates are never logged twice.
     */
    private void recordSignal(Set<String> target, int limit, String signal) {
        // One lock covers both sets, so every recorder is serialized no matter which set it writes
        // to.
        synchronized (diagnostics) {
            if (target.size() < limit && target.add(signal)) {
                Log.i(TAG, "runtime-signal=" + signal + " package=" + getPackageName());
            }
        }
    }
}
