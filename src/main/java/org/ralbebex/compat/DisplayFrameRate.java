/*
 * Keeps an activity's display refresh request in step with its lifecycle and a SurfaceView. resume
 * registers a display listener and calls apply, while pause and close undo the request. apply asks
 * RefreshRatePolicy for a supported mode id at the current resolution, writes it as the window's
 * preferred mode, and from Android R on also hints that mode's rate on the surface. The window
 * preferences captured at construction are written back whenever no mode is chosen or the object
 * is paused. report turns the last request and any recorded failure name into text.
 */
package org.ralbebex.compat;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.Locale;

final class DisplayFrameRate implements SurfaceHolder.Callback,
        DisplayManager.DisplayListener {
    private final Activity activity;
    private final SurfaceView view;
    private final DisplayManager manager;
    /**
     * Window preferences as they stood at construction, written back by restoreWindow and by apply
     * when no mode is selected.
     */
    private final int previousMode;
    private final float previousRate;
    /**
     * Passed to RefreshRatePolicy.choose, and compared with 90 by displayReport.
     */
    private int target;
    /**
     * Starts at -1, is set by apply, and goes back to -1 when onDisplayRemoved reports that
     * display.
     */
    private int displayId = -1;
    /**
     * Both stay 0 when no mode is requested, and displayReport reads them.
     */
    private int requestedMode;
    private float requestedRate;
    private boolean active;
    /**
     * Tracks listener registration, so resume registers once and pause unregisters only what was
     * registered.
     */
    private boolean registered;
    /**
     * Once set, every public lifecycle method returns at once.
     */
    private boolean closed;
    /**
     * Last surface and rate passed to setFrameRate, used to skip repeat hints. NaN equals nothing,
     * not even itself, so the first hint always goes through.
     */
    private Surface hintedSurface;
    private float hintedRate = Float.NaN;
    /**
     * Simple name of the last failure, shown by report. An empty string means no failure.
     */
    private String problem = "";

    /**
     * Captures the window's preferences before anything changes them, and joins the holder's
     * callbacks so that surface creation and change re-run apply.
     */
    DisplayFrameRate(Activity activity, SurfaceView view, int target) {
        this.activity = activity;
        this.view = view;
        this.target = target;
        manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        previousMode = attributes.preferredDisplayModeId;
        previousRate = attributes.preferredRefreshRate;
        view.getHolder().addCallback(this);
    }

    void resume(int newTarget) {
        if (closed) return;
        target = newTarget;
        active = true;
        // A registration failure is only recorded. apply still runs, so a mode is requested even
        // without display events.
        if (manager != null && !registered) {
            try {
                // Posting through the main looper delivers the listener callbacks on the main
                // thread.
                manager.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
                registered = true;
            } catch (RuntimeException failure) {
                problem = failure.getClass().getSimpleName();
            }
        }
        apply();
    }

    /**
     * Unregister failures are swallowed but registered is still cleared, so the next resume tries
     * again. hint(0f) withdraws the surface's rate preference.
     */
    void pause() {
        if (closed) return;
        active = false;
        if (registered) {
            try {
                manager.unregisterDisplayListener(this);
            } catch (RuntimeException ignored) {
            }
            registered = false;
        }
        hint(0f);
        restoreWindow();
    }

    void close() {
        if (closed) return;
        // pause runs before closed is set, because pause returns early once closed is true.
        pause();
        closed = true;
        view.getHolder().removeCallback(this);
        hintedSurface = null;
    }

    private Display display() {
        // getDisplay returns null while the view is detached, so the window manager's default
        // display is used instead.
        Display display = view.getDisplay();
        return display == null ? activity.getWindowManager().getDefaultDisplay() : display;
    }

    private void apply() {
        if (!active || closed) return;
        try {
            // Cleared first, so report shows only the outcome of the latest attempt.
            problem = "";
            Display display = display();
            if (display == null) {
                problem = "display unavailable";
                hint(0f);
                restoreWindow();
                return;
            }
            displayId = display.getDisplayId();
            Display.Mode current = display.getMode();
            Display.Mode[] supported = display.getSupportedModes();
            // The mode fields are copied into parallel arrays, which is the form
            // RefreshRatePolicy.choose takes.
            int[] ids = new int[supported.length];
            int[] widths = new int[supported.length];
            int[] heights = new int[supported.length];
            float[] rates = new float[supported.length];
            for (int index = 0; index < supported.length; index++) {
                ids[index] = supported[index].getModeId();
                widths[index] = supported[index].getPhysicalWidth();
                heights[index] = supported[index].getPhysicalHeight();
                rates[index] = supported[index].getRefreshRate();
            }
            int selected = RefreshRatePolicy.choose(current.getPhysicalWidth(),
                    current.getPhysicalHeight(), ids, widths, heights, rates, target);
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            // 0 means no mode was selected: fall back to the window's original preferences
            int desiredMode = selected == 0 ? previousMode : selected;
            // With a selected mode, the rate is set to 0 so the mode id alone decides. For
            // example, selected 5 gives mode 5 and rate 0.
            float desiredRate = selected == 0 ? previousRate : 0f;
            // setAttributes is called only when a value actually differs.
            if (attributes.preferredDisplayModeId != desiredMode
                    || attributes.preferredRefreshRate != desiredRate) {
                attributes.preferredDisplayModeId = desiredMode;
                attributes.preferredRefreshRate = desiredRate;
                activity.getWindow().setAttributes(attributes);
            }
            requestedMode = selected;
            requestedRate = 0f;
            // Looks up the rate of the selected mode. When selected is 0 the loop is skipped,
            // requestedRate stays 0, and hint withdraws the preference.
            for (int index = 0; selected != 0
                    && index < supported.length; index++) {
                if (ids[index] == selected) {
                    requestedRate = rates[index];
                    break;
                }
            }
            hint(requestedRate);
        } catch (RuntimeException failure) {
            problem = failure.getClass().getSimpleName();
            Log.w("RalbeBexCompat", "Display refresh request unavailable", failure);
        }
    }

    /**
     * Does nothing below API 30, where Surface.setFrameRate does not exist, when there is no valid
     * surface, or when the same surface already carries this rate.
     */
    private void hint(float rate) {
        Surface surface = view.getHolder().getSurface();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || surface == null
                || !surface.isValid()
                || (surface == hintedSurface && rate == hintedRate)) return;
        try {
            Api30.hint(surface, rate);
            // Recorded only after the call succeeds, so a failed hint is retried on the next
            // apply.
            hintedSurface = surface;
            hintedRate = rate;
        } catch (RuntimeException failure) {
            problem = failure.getClass().getSimpleName();
        }
    }

    private void restoreWindow() {
        // Cleared so that displayReport shows the system choice again.
        requestedMode = 0;
        requestedRate = 0f;
        try {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            if (attributes.preferredDisplayModeId != previousMode
                    || attributes.preferredRefreshRate != previousRate) {
                attributes.preferredDisplayModeId = previousMode;
                attributes.preferredRefreshRate = previousRate;
                activity.getWindow().setAttributes(attributes);
            }
        } catch (RuntimeException failure) {
            problem = failure.getClass().getSimpleName();
        }
    }

    /**
     * Any runtime failure while building the text gives the fixed notice instead.
     */
    String report(boolean english) {
        try {
            return displayReport(english);
        } catch (RuntimeException ignored) {
            return english ? "Display mode unavailable; not a game FPS reading."
                    : "显示模式暂不可用；此处不代表游戏帧率。";
        }
    }

    private String displayReport(boolean english) {
        Display display = display();
        // Locale.ROOT keeps the decimal point fixed. For example, 120f becomes "120.00 Hz", while
        // 0 shows the system wording.
        String requested = requestedRate > 0f
                ? String.format(Locale.ROOT, "%.2f Hz", requestedRate)
                : english ? "System" : "跟随系统";
        String current = display == null ? "?"
                : String.format(Locale.ROOT, "%.2f Hz", display.getMode().getRefreshRate());
        return (english ? "Requested refresh: " : "请求刷新率：") + requested + "\n"
                + (english ? "Current display mode: " : "当前显示模式：") + current + "\n"
                + (target == 90
                && requestedMode == 0
                ? (english ? "No matching high-refresh mode requested.\n" : "未请求到同分辨率的高刷新模式。\n") : "")
                + (problem.isEmpty() ? "" : (english ? "Display request status: " : "显示请求状态：")
                + problem + "\n")
                + (english ? "Display Hz is not measured game FPS." : "显示刷新率不是实测游戏帧率。");
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // A new surface has no hint yet, so the memory is reset and the next hint is sent even at
        // an unchanged rate.
        hintedSurface = null;
        hintedRate = Float.NaN;
        apply();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Re-applies after a format or size change.
        apply();
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // Forgets the destroyed surface, so a stale reference cannot suppress later hints.
        hintedSurface = null;
        hintedRate = Float.NaN;
    }

    @Override public void onDisplayAdded(int displayIdentifier) {
    }

    @Override public void onDisplayRemoved(int displayIdentifier) {
        if (displayIdentifier == displayId) displayId = -1;
    }

    @Override public void onDisplayChanged(int displayIdentifier) {
    }

    private static final class Api30 {
        /**
         * Reached only after hint's version check.
         */
        static void hint(Surface surface, float rate) {
            surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        }
    }
}
