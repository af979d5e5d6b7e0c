/*
 * Jobs C7-C13 of the compat template, each run from the compat start: GameActivity prepares the
 * placeholder game and starts GameDisplayActivity with its extras, and the Winlator host stand-in
 * under it starts the guest environment.
 */
package org.ralbebex.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.winlator.core.ProcessHelper;
import com.winlator.xserver.XKeycode;
import com.winlator.xserver.XServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisplayJobsTest {
    private ActivityController<GameDisplayActivity> controller;
    private GameDisplayActivity display;

    /** Runs the compat start until it starts the display, and returns that intent. */
    static Intent startIntent() throws Exception {
        ActivityController<GameActivity> start = Robolectric.buildActivity(GameActivity.class).setup();
        start.windowFocusChanged(true);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(start.get()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(10);
        }
        throw new AssertionError("GameDisplayActivity not started");
    }

    /** Starts the display and waits until the host's guest runs and the exit monitor is hooked. */
    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(GameDisplayActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        display = controller.get();
        await("runtime-signal=guest-exit-monitor-ready");
    }

    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("RalbeBexCompat").stream().anyMatch(log -> log.msg.contains(text));
    }

    static void await(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !logged(text); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(text, logged(text));
    }

    private static <T extends View> List<T> views(View root, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
            found.add(type.cast(root));
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type, text));
        return found;
    }

    private View content() {
        return display.findViewById(android.R.id.content);
    }

    /** Opens the tools menu with its button and picks the item with this title. */
    private void tool(String title) {
        views(content(), Button.class, "\u22ef").get(0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i)));
                popup.dismiss();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no tools item " + title);
    }

    static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }

    private static void press(View view, float x, float y, Runnable whileHeld) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        whileHeld.run();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    /** C8: the wheel, the action keys and the Windows keyboard press and release X keys. */
    @Test
    public void touchControlsPressAndReleaseXKeys() throws Exception {
        open(startIntent());
        XServer server = display.getXServer();
        tool("Touch controls");
        View wheel = views(content(), View.class, null).stream()
                .filter(view -> view.getClass().getSimpleName().equals("MovementWheel")).findFirst().get();
        assertTrue(wheel.getWidth() > 0);
        press(wheel, wheel.getWidth() / 2f, 1, () -> assertTrue(server.isKeyPressed(XKeycode.KEY_UP)));
        assertFalse(server.isKeyPressed(XKeycode.KEY_UP));
        tool("WASD movement");
        press(wheel, wheel.getWidth() / 2f, 1, () -> assertTrue(server.isKeyPressed(XKeycode.KEY_W)));
        Button esc = views(content(), Button.class, "Esc").get(0);
        press(esc, 1, 1, () -> assertTrue(server.isKeyPressed(XKeycode.KEY_ESC)));
        assertFalse(server.isKeyPressed(XKeycode.KEY_ESC));

        tool("Windows keyboard");
        Button q = views(content(), Button.class, "Q").get(0);
        assertTrue(q.isShown());
        press(q, 1, 1, () -> assertTrue(server.isKeyPressed(XKeycode.KEY_Q)));
        assertFalse(server.isKeyPressed(XKeycode.KEY_Q));
        // Back closes the Windows keyboard first.
        display.onBackPressed();
        assertFalse(q.isShown());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** C8: every other tools menu item does what its handler says. */
    @Test
    public void toolsMenuItemsWork() throws Exception {
        open(startIntent());
        var renderer = display.getXServerView().getRenderer();
        assertFalse(renderer.isCursorVisible());
        tool("Show mouse pointer");
        assertTrue(renderer.isCursorVisible());
        assertTrue(display.getPreferences(0).getBoolean("showMouseCursor", false));
        tool("Touchpad mouse");
        assertFalse(display.getPreferences(0).getBoolean("directTouch", true));
        tool("System keyboard");
        assertTrue(shadowOf(display.getSystemService(android.view.inputmethod.InputMethodManager.class))
                .isSoftInputVisible());
        tool("Runtime settings");
        assertEquals("Runtime settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        tool("Compatibility menu");
        AlertDialog host = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", host.getListView().getAdapter().getItem(0).toString());
    }

    /** C9: direct taps, look gestures and touchpad motion move the X pointer. */
    @Test
    public void touchRoutingMovesThePointer() throws Exception {
        open(startIntent());
        XServer server = display.getXServer();
        View pad = display.getInputControlsView().getTouchpadView();
        float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
        // A direct tap in the middle of the view clicks the middle of the X screen.
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx, cy));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx, cy));
        assertEquals(640, server.getPointerX(), 2);
        assertEquals(360, server.getPointerY(), 2);
        assertTrue(server.isPointerButtonPressed(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(server.isPointerButtonPressed(1));
        // With the game controls on, a drag is a look gesture: relative motion, no click.
        tool("Touch controls");
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx, cy));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx + 60, cy));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx + 60, cy));
        assertTrue(server.getPointerX() > 640);
        assertEquals(360, server.getPointerY(), 2);
        assertFalse(server.isPointerButtonPressed(1));
        // Touchpad mode moves the pointer by the finger's motion.
        tool("Touch controls");
        tool("Touchpad mouse");
        int x = server.getPointerX();
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 40));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 40));
        assertEquals(x, server.getPointerX());
        assertTrue(server.getPointerY() > 360);
    }

    /** C7 and C11: runtime settings, the display refresh request, and the information dialog. */
    @Test
    public void runtimeSettingsAndInformation() throws Exception {
        Display screen = defaultDisplay();
        Display.Mode current = screen.getMode();
        int w = current.getPhysicalWidth(), h = current.getPhysicalHeight();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, w, h, 60f),
                new Display.Mode(2, w, h, 120f), new Display.Mode(3, w, h, 90f), new Display.Mode(4, h, w, 90f));
        open(startIntent());
        assertEquals(3, display.getWindow().getAttributes().preferredDisplayModeId);
        tool("Runtime information");
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.contains("Mode: performance") && info.contains("Configured backend: turnip / dxvk")
                && info.contains("Requested refresh: 90.00 Hz"));
        tool("Runtime settings");
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        views(settings.getWindow().getDecorView(), CheckBox.class, "Compatibility mode").get(0).setChecked(true);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("standard", RuntimeSettings.mode(display));
        controller.pause();
        assertEquals(0, display.getWindow().getAttributes().preferredDisplayModeId);
    }

    private Display defaultDisplay() {
        return org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.hardware.display.DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
    }

    /** C10: guest output reaches the runtime signals; exit from the host menu closes the task. */
    @Test
    public void guestSignalsAndExit() throws Exception {
        open(startIntent());
        ProcessHelper.pipeDebugOutput(new ByteArrayInputStream(("wine: could not load kernel32.dll, status 0x0000ABCD\n"
                + "wine: unhandled exception 0xC0000005 at address 0x7b000000\n").getBytes(StandardCharsets.UTF_8)));
        assertTrue(logged("runtime-signal=wine-kernel32-0000abcd"));
        assertTrue(logged("runtime-signal=wine-exception-c0000005"));
        display.onBackPressed();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject record = new JSONObject(new String(Files.readAllBytes(
                new File(display.getFilesDir(), "launch-diagnostics.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(0, record.getInt("guest_exit"));
        assertEquals("兼容环境已退出", record.getString("phase"));
        assertTrue(display.isFinishing());
        assertNull(shadowOf(display).getNextStartedActivity());
        assertTrue(logged("runtime-exit"));
    }
}
