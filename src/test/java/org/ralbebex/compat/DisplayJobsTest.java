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
import org.junit.After;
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

/**
 * Every test builds its own GameDisplayActivity from the intent the compat start produces, keeps
 * it in controller and display, and lets close tear it down. Progress in the host and guest is
 * observed only through log lines under the RalbeBexCompat tag, which await polls.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayJobsTest {
    /**
     * Null until open runs, so a test that fails before opening leaves nothing for close to
     * destroy.
     */
    private ActivityController<GameDisplayActivity> controller;
    /**
     * Set in open right after controller; close reads it only once controller is known to be
     * non-null.
     */
    private GameDisplayActivity display;

    /** Closes the display, which also takes its guest-output callback off the host. */
    @After
    public void close() {
        // The font and payload tests destroy the display themselves before opening another one.
        // The isDestroyed check skips those, so the lifecycle is not driven a second time.
        if (controller != null && !display.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Runs the compat start until it starts the display, and returns that intent. */
    static Intent startIntent() throws Exception {
        // setup takes GameActivity to resumed. Window focus is granted as a separate step on the
        // next line.
        ActivityController<GameActivity> start = Robolectric.buildActivity(GameActivity.class).setup();
        start.windowFocusChanged(true);
        // Up to 500 rounds, each idling the main looper and then sleeping 10 ms, which gives the
        // start roughly 5 s of wall time. getNextStartedActivity takes the intent off
        // Robolectric's queue, so it is returned the first time it is seen.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(start.get()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(10);
        }
        // Reached only when none of the 500 rounds saw a started activity.
        throw new AssertionError("GameDisplayActivity not started");
    }

    /** Starts the display and waits until the host's guest runs and the exit monitor is hooked. */
    private void open(Intent intent) throws Exception {
        // The intent carries the extras GameActivity set, so the display sees the launch exactly
        // as the start prepared it.
        controller = Robolectric.buildActivity(GameDisplayActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        display = controller.get();
        // Returning only after this signal means each test body begins with the guest-exit monitor
        // already hooked.
        await("runtime-signal=guest-exit-monitor-ready");
    }

    /**
     * Matches by substring against every message ShadowLog holds for the tag, not only those
     * logged since the last call.
     */
    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("RalbeBexCompat").stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * Gives up after 100 rounds of a 20 ms sleep plus 100 ms of main looper time, about 2 s of
     * wall time, then fails with the awaited text as the message. The sleep lets background
     * threads log, and the idle runs what they posted to the main thread.
     */
    static void await(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !logged(text); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(text, logged(text));
    }

    /**
     * Depth-first walk that returns matches in view order, so get(0) is the first match in that
     * order. A null text matches any view of the type. A non-null text needs type to be a TextView
     * type because of the cast.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
            found.add(type.cast(root));
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type, text));
        return found;
    }

    /**
     * Searches start at the activity's content frame rather than the whole decor view.
     */
    private View content() {
        return display.findViewById(android.R.id.content);
    }

    /** Opens the tools menu with its button and picks the item with this title. */
    private void tool(String title) {
        views(content(), Button.class, "\u22ef").get(0).performClick();
        // ShadowPopupMenu keeps the most recently shown popup, which is the one the click just
        // opened.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                // The item's listener is called directly instead of touching the item. Asserting
                // true checks that the handler claimed the item.
                assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i)));
                // The popup is dismissed and the looper idled, so work posted by the handler has
                // run before the caller asserts and the next tool call opens a fresh popup.
                popup.dismiss();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item title equals the requested one exactly.
        fail("no tools item " + title);
    }

    /**
     * A single-pointer event whose down time and event time are both now, with meta state 0,
     * marked as coming from the touchscreen.
     */
    static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }

    /**
     * The Runnable runs between down and up, so assertions inside it see the key while it is held.
     * The asserts after the call then check the release.
     */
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
        // The wheel is matched by its simple class name, because its class is not referenced in
        // this test.
        View wheel = views(content(), View.class, null).stream()
                .filter(view -> view.getClass().getSimpleName().equals("MovementWheel")).findFirst().get();
        assertTrue(wheel.getWidth() > 0);
        // A touch at the wheel's top centre (y = 1) points straight up, which presses the Up arrow
        // in the default layout.
        press(wheel, wheel.getWidth() / 2f, 1, () -> assertTrue(server.isKeyPressed(XKeycode.KEY_UP)));
        assertFalse(server.isKeyPressed(XKeycode.KEY_UP));
        // After this item the same top touch must press W instead of Up.
        tool("WASD movement");
        press(wheel, wheel.getWidth() / 2f, 1, () -> assertTrue(server.isKeyPressed(XKeycode.KEY_W)));
        Button esc = views(content(), Button.class, "Esc").get(0);
        // The point (1, 1) lies inside any button larger than one pixel, so the Esc button
        // registers the press.
        press(esc, 1, 1, () -> assertTrue(server.isKeyPressed(XKeycode.KEY_ESC)));
        assertFalse(server.isKeyPressed(XKeycode.KEY_ESC));

        tool("Windows keyboard");
        Button q = views(content(), Button.class, "Q").get(0);
        // isShown confirms the keyboard is visible before the back press below is expected to hide
        // it.
        assertTrue(q.isShown());
        press(q, 1, 1, () -> assertTrue(server.isKeyPressed(XKeycode.KEY_Q)));
        assertFalse(server.isKeyPressed(XKeycode.KEY_Q));
        // Back closes the Windows keyboard first.
        display.onBackPressed();
        // Back only hid the keyboard. The null check relies on no AlertDialog having been shown
        // earlier in this test.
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
        // The choice is saved in the activity's private preferences (mode 0) under
        // showMouseCursor.
        assertTrue(display.getPreferences(0).getBoolean("showMouseCursor", false));
        tool("Touchpad mouse");
        // Each default is set opposite to the expected value, so a missing key fails the
        // assertion.
        assertFalse(display.getPreferences(0).getBoolean("directTouch", true));
        tool("Direct touch");
        assertTrue(display.getPreferences(0).getBoolean("directTouch", false));
        tool("System keyboard");
        assertTrue(shadowOf(display.getSystemService(android.view.inputmethod.InputMethodManager.class))
                .isSoftInputVisible());
        tool("Runtime settings");
        // Each dialog is fetched as the latest AlertDialog, so every check must directly follow
        // its own tool call.
        assertEquals("Runtime settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        tool("Compatibility menu");
        AlertDialog host = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the host menu is Exit, the item guestSignalsAndExit clicks.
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
        // The view's centre maps to (640, 360), the middle of a 1280 × 720 X screen, with 2 pixels
        // of slack for rounding.
        assertEquals(640, server.getPointerX(), 2);
        assertEquals(360, server.getPointerY(), 2);
        // Right after the up event the button is still down. It is released only after 100 ms of
        // looper time, the deferred release that hostPayloadReceiptAndDeferredRelease cancels
        // early.
        assertTrue(server.isPointerButtonPressed(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(server.isPointerButtonPressed(1));
        // With the game controls on, a drag is a look gesture: relative motion, no click.
        tool("Touch controls");
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx, cy));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx + 60, cy));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx + 60, cy));
        // With controls on, the 60 px drag nudges the pointer right instead of placing it under
        // the finger. An unchanged y and no press show that only relative motion was sent.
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
        // A purely vertical 30 px finger motion leaves x as it was and moves the pointer down.
        assertEquals(x, server.getPointerX());
        assertTrue(server.getPointerY() > 360);
    }

    /** C7: the runtime settings dialog saves the mode; the information dialog shows the launch. */
    @Test
    public void runtimeSettingsAndInformation() throws Exception {
        open(startIntent());
        tool("Runtime settings");
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // Checking Compatibility mode and confirming saves "standard". The information dialog
        // still reports performance, the mode the running launch started with.
        views(settings.getWindow().getDecorView(), CheckBox.class, "Compatibility mode").get(0).setChecked(true);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("standard", RuntimeSettings.mode(display));
        tool("Runtime information");
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.contains("Mode: performance") && info.contains("Configured backend: turnip / dxvk")
                && info.contains("VSync at launch: Game default") && info.contains("Display Hz is not measured"));
    }

    /** C11: the display asks for the lowest mode meeting 90 Hz at its resolution, and reports it. */
    @Test
    public void displayRefreshRequestAndReport() throws Exception {
        Display.Mode current = org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.hardware.display.DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY).getMode();
        int w = current.getPhysicalWidth(), h = current.getPhysicalHeight();
        // Four modes: three at the current resolution at 60, 120 and 90 Hz, and one at 90 Hz with
        // width and height swapped. Only id 3 is both at the display's resolution and the lowest
        // rate reaching 90 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, w, h, 60f),
                new Display.Mode(2, w, h, 120f), new Display.Mode(3, w, h, 90f), new Display.Mode(4, h, w, 90f));
        open(startIntent());
        assertEquals(3, display.getWindow().getAttributes().preferredDisplayModeId);
        assertTrue(display.displayRateReport(true).contains("Requested refresh: 90.00 Hz"));
        controller.pause();
        // Pausing withdraws the request, leaving 0, meaning no preferred mode.
        assertEquals(0, display.getWindow().getAttributes().preferredDisplayModeId);
    }

    /** C10: guest output reaches the runtime signals; exit from the host menu closes the task. */
    @Test
    public void guestSignalsAndExit() throws Exception {
        open(startIntent());
        // Two wine error lines are fed in as guest output. The assertions right after this call
        // need the signals logged before pipeDebugOutput returns.
        ProcessHelper.pipeDebugOutput(new ByteArrayInputStream(("wine: could not load kernel32.dll, status 0x0000ABCD\n"
                + "wine: unhandled exception 0xC0000005 at address 0x7b000000\n").getBytes(StandardCharsets.UTF_8)));
        // The status code appears in the signal in lower-case hex without the 0x prefix.
        assertTrue(logged("runtime-signal=wine-kernel32-0000abcd"));
        assertTrue(logged("runtime-signal=wine-exception-c0000005"));
        assertTrue(logged("runtime-signal=guest-drive-d-present"));
        display.onBackPressed();
        // Back opens the host menu instead of leaving at once, and item 0 is Exit.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The exit leaves a JSON record in the files directory with guest_exit 0 and the exited
        // phase text.
        JSONObject record = new JSONObject(new String(Files.readAllBytes(
                new File(display.getFilesDir(), "launch-diagnostics.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(0, record.getInt("guest_exit"));
        assertEquals("兼容环境已退出", record.getString("phase"));
        assertTrue(display.isFinishing());
        // Exit finishes the display without starting any other activity.
        assertNull(shadowOf(display).getNextStartedActivity());
        assertTrue(logged("runtime-exit"));
    }

    /**
     * C12: a translated Unity game gets the dialogue font and UI text changes from the display;
     * without the system font the display logs it and goes on; once the game is no longer
     * translated, the next start removes exactly what was added.
     */
    @Test
    public void unityDialogueFontFromTheDisplay() throws Exception {
        // The start intent is taken before the game files exist. configureDialogue then decides
        // the font extra from the files written below.
        Intent intent = startIntent();
        File files = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
        File game = new File(files, "ralbebex-game");
        File resource = new File(game, "game_Data/Resources/unity default resources");
        byte[] original = DisplayRulesTest.unityResources();
        Files.createDirectories(resource.getParentFile().toPath());
        Files.write(resource.toPath(), original);
        File dialogue = new File(game, "game_Data/StreamingAssets/dialogue.txt");
        Files.createDirectories(dialogue.getParentFile().toPath());
        Files.write(dialogue.toPath(), "你好".getBytes(StandardCharsets.UTF_8));
        // The hash of the original resources goes into the manifest entry for that path, tying the
        // later text change and its undo to those exact bytes.
        String sha = ComponentPayloadRefresh.sha256(new ByteArrayInputStream(original));
        JSONObject manifest = new JSONObject().put("files", new org.json.JSONArray().put(new JSONObject()
                .put("path", "game_Data/Resources/unity default resources").put("sha256", sha)));
        File exe = new File(game, "game.exe");
        GameActivity.configureDialogue(intent, files, game, exe, GameWorkload.UNITY_MONO, manifest);
        assertTrue(intent.getBooleanExtra(GameDisplayActivity.DIALOGUE_FONT, false));
        open(intent);
        // Without the system font the display only logs. The resource file keeps its length and
        // hash, so nothing was changed.
        assertTrue(logged("Optional Unity font fallback unavailable"));
        assertTrue(Files.readAllBytes(resource.toPath()).length == original.length
                && ComponentPayloadRefresh.sha256(Files.newInputStream(resource.toPath())).equals(sha));
        // Destroyed here so the font can be installed by hand as on a device; close skips the
        // destroyed display later.
        controller.pause().stop().destroy();

        // As on a device with the font: installed, then the UI text pointed at it.
        File font = new File(files, "NotoSansCJK-Regular.ttc");
        Files.write(font.toPath(), DisplayRulesTest.font("Noto Sans CJK SC"));
        UnityDialogueFont installed = new UnityDialogueFont(files, 1, true, font);
        assertTrue(installed.prepare());
        // Preparing the text resources with the installed font also writes a SimSun substitute
        // into the wine registry for xuser-1.
        new UnityTextResources(files, "game_Data/Resources/unity default resources", sha).prepare(true, installed);
        File registry = new File(files, "imagefs/home/xuser-1/.wine/system.reg");
        assertTrue(new String(Files.readAllBytes(registry.toPath()), StandardCharsets.UTF_8)
                .contains("\"SimSun\"=\"Noto Sans CJK SC\""));

        // Without the dialogue file the game no longer counts as translated, so the next
        // configureDialogue clears the font extra.
        Files.delete(dialogue.toPath());
        Intent next = startIntent();
        GameActivity.configureDialogue(next, files, game, exe, GameWorkload.UNITY_MONO, manifest);
        assertFalse(next.getBooleanExtra(GameDisplayActivity.DIALOGUE_FONT, true));
        open(next);
        // Opening the untranslated game removes the receipt, the installed font copy and the
        // registry file, and restores the original resource bytes.
        assertFalse(UnityDialogueFont.hasReceipt(files, 1));
        assertFalse(new File(files, "imagefs/home/xuser-1/.wine/drive_c/windows/Fonts/NotoSansCJK-Regular.ttc").exists());
        assertFalse(registry.exists());
        assertTrue(java.util.Arrays.equals(original, Files.readAllBytes(resource.toPath())));
    }

    /**
     * C13: the host refreshes the container's DXVK payload with a receipt once, and a tap's
     * deferred button release is sent at once when the touch is cancelled.
     */
    @Test
    public void hostPayloadReceiptAndDeferredRelease() throws Exception {
        open(startIntent());
        File receipts = new File(display.getFilesDir(), "gamepacker-component-receipts");
        File[] written = receipts.listFiles();
        assertEquals(1, written.length);
        String sha = new JSONObject(new String(display.getAssets().open("ralbebex/dxvk-sofix.json").readAllBytes(),
                StandardCharsets.UTF_8)).getString("archive_sha256");
        // The receipt has four lines: 1, the container name, the archive path, and the archive
        // SHA-256 read from the bundled asset.
        assertEquals("1\ncontainer-1\ndxwrapper/dxvk-1.10.3.tzst\n" + sha + "\n",
                new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8));
        // Kept to show that the second start leaves the receipt untouched.
        long modified = written[0].lastModified();
        assertTrue(new String(Files.readAllBytes(new File(display.getFilesDir(),
                "imagefs/home/xuser-1/.container").toPath()), StandardCharsets.UTF_8).contains("dxvk-1.10.3"));

        XServer server = display.getXServer();
        View pad = display.getInputControlsView().getTouchpadView();
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 2f));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, pad.getWidth() / 2f, pad.getHeight() / 2f));
        assertTrue(server.isPointerButtonPressed(1));
        // Losing window focus cancels the touch and sends the pending release at once, with no
        // looper idling.
        controller.windowFocusChanged(false);
        assertFalse(server.isPointerButtonPressed(1));
        controller.pause().stop().destroy();

        // The next start finds the payload in place and keeps the receipt as it is.
        open(startIntent());
        assertEquals(1, receipts.listFiles().length);
        // Same file count and same modification time, so the receipt was found valid and not
        // rewritten.
        assertEquals(modified, receipts.listFiles()[0].lastModified());
    }
}
