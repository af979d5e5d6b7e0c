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
}
