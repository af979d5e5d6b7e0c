/*
 * The rules the compat display jobs rest on: touch keys and directions, touch routing, the touch
 * overlay, guest signals, launch diagnostics, runtime settings, presentation plans, the refresh
 * request, payload receipts and the Unity font and text round trips.
 */
package org.ralbebex.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.ralbebex.compat.DisplayJobsTest.await;
import static org.ralbebex.compat.DisplayJobsTest.logged;
import static org.ralbebex.compat.DisplayJobsTest.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.winlator.core.ProcessHelper;
import com.winlator.renderer.GLRenderer;
import com.winlator.widget.TouchpadView;
import com.winlator.xserver.Cursor;
import com.winlator.xserver.ScreenInfo;
import com.winlator.xserver.Window;
import com.winlator.xserver.XKeycode;
import com.winlator.xserver.XServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Robolectric-run JUnit checks that drive the compat display classes through their public entry
 * points and assert the exact key calls, log signals, files and values they produce. Small
 * builders here make the inputs: a minimal TrueType font, a Unity resource blob, a recording key
 * sink, pointer coordinates and an attached, focused activity window. Touch events, the start
 * intent and log polling come from DisplayJobsTest. Work posted to the main looper only runs when
 * a test idles that looper, so several tests idle it or advance its clock by set milliseconds
 * before asserting. File-based checks work inside a fresh TemporaryFolder directory.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayRulesTest {
    /**
     * JUnit gives each test method a new directory and deletes it afterwards, so the payload and
     * Unity checks start from an empty files root.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A TrueType font holding only a name table with the Windows family name. */
    static byte[] font(String family) {
        // UTF-16BE takes two bytes per character, so "Noto Sans CJK SC" gives 32 bytes and a
        // 78-byte buffer.
        byte[] name = family.getBytes(StandardCharsets.UTF_16BE);
        // The 46 fixed bytes are a 12-byte offset table, one 16-byte table record and an 18-byte
        // name table made of a 6-byte header plus its single 12-byte name record.
        ByteBuffer bytes = ByteBuffer.allocate(46 + name.length);
        // Offset table: version 0x00010000, one table, search range 16, and entry selector and
        // range shift both zero, written together as one int.
        bytes.putInt(0x00010000).putShort((short) 1).putShort((short) 16).putInt(0);
        // The only table record: the name-table tag, a zero checksum, offset 28 (just past the 12
        // + 16 header bytes) and length 18 plus the string.
        bytes.putInt(0x6e616d65).putInt(0).putInt(28).putInt(18 + name.length);
        // Name table header: format 0, one record, and strings starting 18 bytes into the table,
        // right after the header and the record.
        bytes.putShort((short) 0).putShort((short) 1).putShort((short) 18);
        // The record is platform 3, encoding 1, language 0x409, name ID 1, with the string's
        // length at string offset 0; this is the Windows family name the Javadoc speaks of.
        bytes.putShort((short) 3).putShort((short) 1).putShort((short) 0x409).putShort((short) 1)
                .putShort((short) name.length).putShort((short) 0).put(name);
        return bytes.array();
    }

    /** Serialized data with two Unity "Arial" font names and one unrelated "Arial" text. */
    static byte[] unityResources() {
        // Two leading bytes, then a 4-byte little-endian length 5 with "Arial" and a zero byte,
        // another length 5 with "Arial", then a 7 and a length 6 covering "xArial". Only the first
        // two are whole length-prefixed "Arial" strings, and 32 bytes are written, so the last 8
        // of the 40 stay zero.
        return ByteBuffer.allocate(40).put(new byte[] {1, 2, 5, 0, 0, 0, 'A', 'r', 'i', 'a', 'l', 0})
                .put(new byte[] {5, 0, 0, 0, 'A', 'r', 'i', 'a', 'l', 7, 6, 0, 0, 0})
                .put("xArial".getBytes(StandardCharsets.US_ASCII)).array();
    }

    /** Records sink calls as "+KEY" and "-KEY". */
    private static TouchKeyState.Sink<String> recorder(List<String> calls) {
        return new TouchKeyState.Sink<>() {
            @Override public void press(String key) { calls.add("+" + key); }
            @Override public void release(String key) { calls.add("-" + key); }
        };
    }

    @Test
    public void touchKeysAreSharedBetweenFingersAndReleasedInReverse() {
        List<String> calls = new ArrayList<>();
        TouchKeyState<String> keys = new TouchKeyState<>(recorder(calls));
        // Finger 0 presses W and the sink sees +W; finger 1 then holding the same key sends
        // nothing more, because a key is pressed once however many fingers hold it.
        keys.press(0, "W");
        keys.press(1, "W");
        // Releasing finger 0 keeps W down since finger 1 still holds it, and re-setting finger 1
        // to the same set changes nothing.
        keys.release(0);
        keys.setPressed(1, Set.of("W"));
        // Tapping a key that is already held adds no calls, so after these steps the sink has seen
        // only +W.
        keys.tap("W");
        assertEquals(List.of("+W"), calls);
        // A LinkedHashSet fixes the iteration order A then S, which the expected call list depends
        // on; Set.of gives no set order.
        keys.setPressed(0, new java.util.LinkedHashSet<>(List.of("A", "S")));
        keys.tap("D");
        keys.releaseAll();
        // The releases come out as D, S, A, W, the reverse of the order the keys went down.
        assertEquals(List.of("+W", "+A", "+S", "+D", "-D", "-S", "-A", "-W"), calls);
        assertFalse(keys.isPressed("W"));
    }

    @Test
    public void touchDirectionsHaveADeadZoneAndEightSectors() {
        // With the third argument 400, an offset of 18 to the right is still neutral while 19 is
        // RIGHT, so the dead-zone edge lies between them.
        assertEquals(TouchDirection.NEUTRAL, TouchDirection.at(18, 0, 400));
        assertEquals(TouchDirection.RIGHT, TouchDirection.at(19, 0, 400));
        // Positive y points down, as in screen coordinates. At a radius of about 14, (10, 10)
        // already leaves the neutral zone while (18, 0) does not, so that zone is not a circle
        // around the centre.
        assertEquals(TouchDirection.DOWN_RIGHT, TouchDirection.at(10, 10, 400));
        assertEquals(TouchDirection.UP_RIGHT, TouchDirection.at(10, -10, 400));
        // A one-unit downward drift at x = -30 stays in the LEFT sector.
        assertEquals(TouchDirection.LEFT, TouchDirection.at(-30, 1, 400));
        // A NaN coordinate or a zero third argument yields NEUTRAL rather than a direction.
        assertEquals(TouchDirection.NEUTRAL, TouchDirection.at(Float.NaN, 50, 400));
        assertEquals(TouchDirection.NEUTRAL, TouchDirection.at(50, 50, 0));
        // keys takes the up, down, left and right names in that order and returns the two that
        // make up a diagonal.
        assertEquals(Set.of("up", "left"), TouchDirection.UP_LEFT.keys("up", "down", "left", "right"));
    }

    /**
     * Runs the activity through setup, makes the view its content, gives the window focus and
     * idles the main looper so the work posted by attaching, including layout, runs; callers then
     * read real view sizes.
     */
    private static ActivityController<Activity> window(View view) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.get().setContentView(view);
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void touchOverlayReleasesHeldKeysWhenItsVisibilityChanges() {
        List<String> calls = new ArrayList<>();
        FrameLayout content = new FrameLayout(Robolectric.buildActivity(Activity.class).get());
        window(content);
        // The sink records XKeycode names with + and -, so the expected list reads as the exact
        // key events the overlay sent.
        TouchControls controls = new TouchControls(content, new TouchKeyState.Sink<>() {
            @Override public void press(XKeycode key) { calls.add("+" + key); }
            @Override public void release(XKeycode key) { calls.add("-" + key); }
        });
        controls.setGameControlsVisible(true);
        shadowOf(Looper.getMainLooper()).idle();
        View esc = null, wheel = null;
        // The Esc button and the movement wheel are found among the content's direct children, the
        // wheel by its simple class name and the button by its label.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child.getClass().getSimpleName().equals("MovementWheel")) wheel = child;
            if (child instanceof android.widget.Button b && b.getText().toString().equals("Esc")) esc = child;
        }
        // Esc goes down (+KEY_ESC); opening the keyboard hides the overlay button, and that change
        // releases it (-KEY_ESC).
        esc.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        controls.toggleKeyboard();
        assertTrue(controls.isKeyboardVisible());
        assertEquals(View.GONE, esc.getVisibility());
        controls.setGameControlsVisible(true);
        assertFalse(controls.isKeyboardVisible());
        // Touching the wheel at its right edge, halfway down, holds the right direction, sent as
        // KEY_RIGHT while WASD is off.
        wheel.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, wheel.getWidth(), wheel.getHeight() / 2f));
        // The expected list has no KEY_D and only one -KEY_RIGHT, so switching to WASD while right
        // is held neither presses a new key nor releases the old one twice.
        controls.setWasd(true);
        // A touch while hidden holds nothing.
        controls.setGameControlsVisible(false);
        esc.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        assertEquals(List.of("+KEY_ESC", "-KEY_ESC", "+KEY_RIGHT", "-KEY_RIGHT"), calls);
    }

    @Test
    public void touchRoutingKeepsOutsideTouchesAndSecondFingersFromThePad() {
        // The X screen is 1280x720 while the pad takes the Robolectric window's size; the asserts
        // that follow expect the pointer to stay at 640, 360, the screen's centre.
        ScreenInfo screen = new ScreenInfo("1280x720");
        XServer server = new XServer(screen);
        TouchpadView pad = new TouchpadView(Robolectric.buildActivity(Activity.class).get(), server);
        window(pad);
        GameTouchInput input = new GameTouchInput(pad, screen, new GLRenderer(), server, true);
        input.updateMode(false, true, false, false);
        float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
        // The bar above the letterboxed screen is outside: no move, no click.
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx, 1));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx, 1));
        assertEquals(640, server.getPointerX());
        assertEquals(360, server.getPointerY());
        assertFalse(server.isPointerButtonPressed(1));
        // A second finger during a look ends it; the rest of the gesture reaches nothing.
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx, cy));
        // A one-finger drag of 40 pixels moves the pointer right of 640, and its new x is kept as
        // the baseline for the later steps.
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx + 40, cy));
        int looked = server.getPointerX();
        assertTrue(looked > 640);
        // 1 << 8 puts pointer index 1 at the standard 8-bit pointer-index shift; two pointers with
        // ids 0 and 1, precision 1 and a touchscreen source make a second finger joining the look.
        MotionEvent second = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2,
                new int[] {0, 1}, new MotionEvent.PointerCoords[] {coords(cx + 40, cy), coords(cx, cy + 50)}, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        pad.dispatchTouchEvent(second);
        // The later move of 200 and the lift belong to the ended gesture, so the pointer keeps the
        // looked x.
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx + 200, cy));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx + 200, cy));
        assertEquals(looked, server.getPointerX());
        // With the pointer captured by an invisible-cursor grab, a tap clicks where the pointer is.
        Window grabbed = new Window();
        grabbed.attributes.setCursor(new Cursor(false));
        server.grabManager.activatePointerGrab(grabbed, false);
        input.setCaptureProbe(() -> GameDisplayActivity.pointerCaptured(server));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - 100, cy));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx - 100, cy));
        assertEquals(looked, server.getPointerX());
        // Button 1 is still down after the lift because its release is deferred to a later
        // main-looper task.
        assertTrue(server.isPointerButtonPressed(1));
        // A cancel before the deferred release sends it at once; the stale task then does nothing.
        input.cancel();
        assertFalse(server.isPointerButtonPressed(1));
        // Advancing the looper clock lets the cancelled release task become due; it must not touch
        // the click that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        input.setCaptureProbe(null);
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx, cy));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx, cy));
        // With the first lift at t, the new press comes at t + 20, must still be down at t + 55
        // and up by t + 75, so the release delay lies between 35 and 55 ms. The stale task from t
        // therefore fell due inside this 35 ms window without releasing the new click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(35));
        assertTrue(server.isPointerButtonPressed(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertFalse(server.isPointerButtonPressed(1));
    }

    private static MotionEvent.PointerCoords coords(float x, float y) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        return coords;
    }

    @Test
    public void guestSignalsFollowTheTracedExecutableWithinTheirCaps() throws Exception {
        // TRACED_EXECUTABLE names the game whose processes the signals below follow.
        Intent intent = DisplayJobsTest.startIntent().putExtra(GameDisplayActivity.TRACED_EXECUTABLE, "game.exe");
        ActivityController<GameDisplayActivity> controller =
                Robolectric.buildActivity(GameDisplayActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        // The debug output is fed only after the monitor logs that it is ready.
        await("runtime-signal=guest-exit-monitor-ready");
        // One line per signal: the traced exe in a shell execute, in CreateProcess and with its
        // started pid, a shell execute of mygame.exe, a Vulkan error, a launcher exec error 13, an
        // unrelated native-trace line, and a wineserver exec failure after 4097 x characters on
        // the same line.
        StringBuilder lines = new StringBuilder()
                .append("0030:trace:exec:shell_execute execute: L\"d:\\\\game.exe\"\n")
                .append("0030:trace:process:createprocessinternalw app L\"d:\\\\game.exe\" cmdline L\"game.exe\"\n")
                .append("0030:trace:process:createprocessinternalw started process pid 00a4 tid 00a8\n")
                .append("0031:trace:exec:shell_execute execute: L\"d:\\\\mygame.exe\"\n")
                .append("err:vulkan:init no device\n")
                .append("ralbebex-native-trace launcher-exec-error 13\n")
                .append("ralbebex-native-trace something-else\n")
                .append("x".repeat(4097)).append(" wine: could not exec wineserver\n");
        // Six children die on signal 9 and a seventh exits normally; child 5's signal is logged
        // but nothing about child 6 or 7, so child reports stop after the fifth.
        for (int pid = 1; pid <= 6; pid++) lines.append("proot:info: pid ").append(pid).append(": terminated with signal 9\n");
        lines.append("proot:info: pid 7: exited with status 0\n");
        ProcessHelper.pipeDebugOutput(new ByteArrayInputStream(lines.toString().getBytes(StandardCharsets.UTF_8)));
        for (String signal : new String[] {"wine-shell-selected-executable", "wine-createprocess-selected-executable",
                "wine-target-process-started", "wine-trace-observed", "wine-vulkan-error",
                "native-launcher-exec-errno-13", "tinyproot-child-5-signal-9"})
            assertTrue(signal, logged("runtime-signal=" + signal + " "));
        assertFalse(logged("tinyproot-child-6-"));
        assertFalse(logged("tinyproot-child-7-"));
        // The wineserver failure text sits past the first 4097 characters of its line, and no
        // signal is logged for it.
        assertFalse(logged("wine-wineserver-exec-failed"));
        controller.pause().stop().destroy();
    }

    @Test
    public void launchDiagnosticsBelongToTheCurrentAttempt() throws Exception {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        // Attempt a starts with the stage 准备游戏资源 (prepare game resources), recorded with true; its
        // next stage, 兼容容器已就绪 (compatibility container ready), carries an IOException.
        LaunchDiagnostics.record(context, "a", "准备游戏资源", null, true);
        LaunchDiagnostics.record(context, "a", "兼容容器已就绪", new IOException("坏"), false);
        // Attempt old records a stage and guest exit code 3 after attempt a, yet the report still
        // shows a's latest stage and no guest_exit, so only the current attempt's entries are
        // reported.
        LaunchDiagnostics.record(context, "old", "请求启动兼容环境", null, false);
        LaunchDiagnostics.guestExit(context, "old", 3);
        String report = LaunchDiagnostics.report(context);
        // failed_after names the stage before the one that reported the error.
        assertTrue(report, report.contains("最近一次启动尝试：兼容容器已就绪") && report.contains("错误：java.io.IOException: 坏")
                && report.contains("\"failed_after\": \"准备游戏资源\"") && !report.contains("guest_exit"));
        // A later error-free stage of the same attempt drops the 错误 (error) line from the report.
        LaunchDiagnostics.record(context, "a", "快捷方式已准备", null, false);
        assertFalse(LaunchDiagnostics.report(context).contains("错误："));
        // The stored record is replaced by 16385 zero bytes, one over 16 KiB and no JSON, after
        // which report returns only 读取启动诊断记录失败 (failed to read the launch diagnostics record).
        Files.write(new File(context.getFilesDir(), "launch-diagnostics.json").toPath(), new byte[16 * 1024 + 1]);
        assertEquals("读取启动诊断记录失败。", LaunchDiagnostics.report(context));
        assertEquals("Runtime information unavailable.", LaunchDiagnostics.performanceReport(context));
    }

    @Test
    public void runtimeModeFollowsTheSwitchAndKeepsAStoredMode() {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        // The settings live in the private shared preferences ralbebex-runtime under the key mode;
        // commit writes synchronously, so the next read sees the value.
        var prefs = context.getSharedPreferences("ralbebex-runtime", 0);
        assertEquals("performance", RuntimeSettings.mode(context));
        prefs.edit().putString("mode", "smooth").commit();
        // With the switch off a stored smooth mode is kept, and the second argument sets the HUD
        // flag.
        RuntimeSettings.save(context, false, true);
        assertEquals("smooth", RuntimeSettings.mode(context));
        assertTrue(RuntimeSettings.hud(context));
        // With the switch on the mode becomes standard; turning it off again from standard gives
        // performance rather than keeping standard.
        RuntimeSettings.save(context, true, false);
        assertEquals("standard", RuntimeSettings.mode(context));
        RuntimeSettings.save(context, false, false);
        assertEquals("performance", RuntimeSettings.mode(context));
        // An unknown stored value such as turbo also reads as performance.
        prefs.edit().clear().putString("mode", "turbo").commit();
        assertEquals("performance", RuntimeSettings.mode(context));
    }

    @Test
    public void presentationOverridesOnlyApplyToPlainDxvk241Configs() {
        // Arguments are the guest sync option, the DXVK version, the inline config and the config
        // file text; off with 2.4.1 appends zero DXGI sync and D3D9 present intervals after the
        // existing a=1, joined by semicolons.
        GuestPresentationPolicy.Plan plan = GuestPresentationPolicy.plan("off", "2.4.1", "a=1", "");
        assertTrue(plan.applied);
        assertEquals("a=1;dxgi.syncInterval=0;d3d9.presentInterval=0", plan.inline);
        // Planning again from the already changed text gives the same text, so the keys are not
        // added twice.
        assertEquals(plan.inline, GuestPresentationPolicy.plan("off", "2.4.1", plan.inline, "").inline);
        // uncapped sets both maximum frame rates to -1 instead, and a null inline config gives no
        // leading separator.
        assertEquals("dxgi.maxFrameRate=-1;d3d9.maxFrameRate=-1",
                GuestPresentationPolicy.plan("uncapped", "2.4.1", null, "").inline);
        // Nothing is applied for another DXVK version, a null config file (an empty one is fine),
        // or a [game.exe] section in either the inline config or the file.
        assertFalse(GuestPresentationPolicy.plan("off", "1.10.3", "", "").applied);
        assertFalse(GuestPresentationPolicy.plan("off", "2.4.1", "", null).applied);
        assertFalse(GuestPresentationPolicy.plan("off", "2.4.1", "a=1;[game.exe]", "").applied);
        assertFalse(GuestPresentationPolicy.plan("off", "2.4.1", "", "x=1\n[game.exe]\n").applied);
        // The unknown option fast is rejected with the reason 客体垂直同步选项无效 (invalid guest vsync
        // option).
        assertEquals("客体垂直同步选项无效", GuestPresentationPolicy.plan("fast", "2.4.1", "", "").reason);
    }

    @Test
    public void refreshRequestPicksTheLowestRateThatMeetsTheTarget() {
        // Mode 1 is 1080x2400 at 60, 2 at 120, 3 at 89.99, 4 is 720x1600 at 90 and 5 is 1080x2400
        // at 90.
        int[] ids = {1, 2, 3, 4, 5};
        int[] widths = {1080, 1080, 1080, 720, 1080};
        int[] heights = {2400, 2400, 2400, 1600, 2400};
        float[] rates = {60f, 120f, 89.99f, 90f, 90f};
        // Target 90 picks mode 3 at 89.99 over mode 5 at exactly 90, so a rate a hundredth short
        // still meets it and the lower rate wins; mode 4 is skipped for its size.
        assertEquals(3, RefreshRatePolicy.choose(1080, 2400, ids, widths, heights, rates, 90));
        // At 100 neither ninety-hertz mode qualifies, so mode 2 at 120 is chosen.
        assertEquals(2, RefreshRatePolicy.choose(1080, 2400, ids, widths, heights, rates, 100));
        // 0 means no choice: nothing reaches 144, and no mode is 800x600.
        assertEquals(0, RefreshRatePolicy.choose(1080, 2400, ids, widths, heights, rates, 144));
        assertEquals(0, RefreshRatePolicy.choose(800, 600, ids, widths, heights, rates, 60));
        // Without a matching mode the window keeps its own preference and the report says so.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.get().getWindow().getAttributes().preferredDisplayModeId = 7;
        // The target is 90; the Robolectric display offers no matching mode, so resume leaves the
        // preferred mode id 7 in place.
        DisplayFrameRate rate = new DisplayFrameRate(controller.get(),
                new android.view.SurfaceView(controller.get()), 90);
        rate.resume(90);
        assertEquals(7, controller.get().getWindow().getAttributes().preferredDisplayModeId);
        assertTrue(rate.report(true).contains("No matching high-refresh mode requested."));
        // contains takes a point, the view size and the screen size: 1280x720 fits a 2000x900 view
        // at scale 1.25 as 1600x900 with 200-pixel side bars, so x = 1000 is inside and x = 100 is
        // not unless the last argument is true.
        assertTrue(TouchViewport.contains(1000, 450, 2000, 900, 1280, 720, false));
        assertFalse(TouchViewport.contains(100, 450, 2000, 900, 1280, 720, false));
        assertTrue(TouchViewport.contains(100, 450, 2000, 900, 1280, 720, true));
    }

    @Test
    public void payloadReceiptsFollowVerificationAndRefuseOtherPairs() throws Exception {
        File root = folder.newFolder();
        // 64 lowercase hex characters, the length of a SHA-256 digest in hex.
        String sha = "a".repeat(64);
        // One-element arrays let the anonymous installer count installs and track presence from
        // inside its methods.
        int[] installs = {0};
        boolean[] present = {false};
        ComponentPayloadRefresh.Installer installer = new ComponentPayloadRefresh.Installer() {
            @Override public boolean install() { installs[0]++; present[0] = true; return true; }
            @Override public boolean verify() { return present[0]; }
        };
        var first = ComponentPayloadRefresh.refresh(root, "imagefs", "box64/box64-0.3.2.tzst", sha, installer);
        assertTrue(first.installed && first.receiptChanged);
        // The same hash again finds a verified install and a matching receipt, so nothing is
        // installed or changed.
        var second = ComponentPayloadRefresh.refresh(root, "imagefs", "box64/box64-0.3.2.tzst", sha, installer);
        assertFalse(second.installed || second.receiptChanged);
        // A new hash rewrites the receipt, yet installs stays at 1, so the verified install is not
        // repeated.
        assertTrue(ComponentPayloadRefresh.refresh(root, "imagefs", "box64/box64-0.3.2.tzst", "b".repeat(64),
                installer).receiptChanged);
        assertEquals(1, installs[0]);
        // A dxwrapper payload is refused for imagefs and container-0, and so is an uppercase hash
        // for container-2.
        assertThrows(IOException.class, () -> ComponentPayloadRefresh.refresh(root, "imagefs",
                "dxwrapper/dxvk-2.3.tzst", sha, installer));
        assertThrows(IOException.class, () -> ComponentPayloadRefresh.refresh(root, "container-0",
                "dxwrapper/dxvk-2.3.tzst", sha, installer));
        assertThrows(IOException.class, () -> ComponentPayloadRefresh.refresh(root, "container-2",
                "dxwrapper/dxvk-2.3.tzst", "A".repeat(64), installer));
        // An install that does not verify leaves no receipt.
        assertThrows(IOException.class, () -> ComponentPayloadRefresh.refresh(root, "container-2",
                "dxwrapper/dxvk-2.3.tzst", sha, new ComponentPayloadRefresh.Installer() {
                    @Override public boolean install() { return true; }
                    @Override public boolean verify() { return false; }
                }));
        // One file remains, the imagefs receipt; the hash change updated it in place, and the
        // refused and unverified refreshes added none.
        assertEquals(1, new File(root, "gamepacker-component-receipts").list().length);
    }

    @Test
    public void unityFontAndTextChangesAreUndoneExactly() throws Exception {
        File files = folder.newFolder();
        // The Wine prefix is under xuser-2, matching the container number 2 passed to
        // UnityDialogueFont.
        File wine = new File(files, "imagefs/home/xuser-2/.wine");
        File registry = new File(wine, "system.reg");
        Files.createDirectories(wine.toPath());
        // Each four-backslash run in the Java source is two backslashes in the file, the
        // registry's escaped key separator; the SimSun substitute already present must survive.
        String before = "WINE REGISTRY Version 2\n\n[Software\\\\Microsoft\\\\Windows NT\\\\CurrentVersion\\\\FontSubstitutes] 1700000000\n"
                + "\"SimSun\"=\"Tahoma\"\n\n[Software\\\\Wine] 1700000000\n";
        Files.write(registry.toPath(), before.getBytes(StandardCharsets.UTF_8));
        File system = folder.newFile("cjk.ttc");
        // A font file that does not exist makes prepare throw and leaves no receipt for container
        // 2.
        assertThrows(IOException.class, () -> new UnityDialogueFont(files, 2, true, new File(files, "none.ttc")).prepare());
        assertFalse(UnityDialogueFont.hasReceipt(files, 2));
        Files.write(system.toPath(), font("Noto Sans CJK SC"));
        UnityDialogueFont font = new UnityDialogueFont(files, 2, true, system);
        // The first prepare changes the prefix and returns true; the second finds the work done
        // and returns false.
        assertTrue(font.prepare());
        assertFalse(font.prepare());
        String added = new String(Files.readAllBytes(registry.toPath()), StandardCharsets.UTF_8);
        // The existing SimSun substitute is kept, and the font is added under RbCjk with the
        // family read from its name table.
        assertTrue(added.contains("\"SimSun\"=\"Tahoma\"") && !added.contains("\"SimSun\"=\"Noto")
                && added.contains("\"RbCjk\"=\"Noto Sans CJK SC\""));
        assertTrue(new File(wine, "drive_c/windows/Fonts/cjk.ttc").isFile());

        File resource = new File(files, "ralbebex-game/a_Data/Resources/unity default resources");
        Files.createDirectories(resource.getParentFile().toPath());
        byte[] original = unityResources();
        Files.write(resource.toPath(), original);
        // The original bytes' SHA-256 identifies the resource and also names its unity-text map
        // file.
        String sha = ComponentPayloadRefresh.sha256(new ByteArrayInputStream(original));
        UnityTextResources text = new UnityTextResources(files, "a_Data/Resources/unity default resources", sha);
        text.prepare(true, font);
        byte[] changed = Files.readAllBytes(resource.toPath());
        String view = new String(changed, StandardCharsets.US_ASCII);
        // split with limit -1 keeps trailing empty parts, so pieces minus one counts RbCjk: both
        // length-prefixed Arial names changed, while xArial stays.
        assertEquals(2, view.split("RbCjk", -1).length - 1);
        assertTrue(view.contains("xArial"));
        text.prepare(true, font);
        assertTrue(Arrays.equals(changed, Files.readAllBytes(resource.toPath())));
        // Undo refuses a file that neither prepare wrote, and leaves it as it is.
        Files.write(resource.toPath(), new byte[] {9});
        assertThrows(IOException.class, () -> text.prepare(false, font));
        Files.write(resource.toPath(), changed);
        // Undo on the bytes prepare wrote restores the original and deletes the map file.
        text.prepare(false, font);
        assertTrue(Arrays.equals(original, Files.readAllBytes(resource.toPath())));
        assertFalse(new File(files, "unity-text-" + sha + ".map").exists());

        // Removing the font returns true, restores system.reg exactly and deletes the copied font.
        assertTrue(new UnityDialogueFont(files, 2, false, system).prepare());
        assertEquals(before, new String(Files.readAllBytes(registry.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(wine, "drive_c/windows/Fonts/cjk.ttc").exists());
        // Text is left alone while no fallback font is installed.
        text.prepare(true, font);
        assertTrue(Arrays.equals(original, Files.readAllBytes(resource.toPath())));
    }

    @Test
    public void onlyUnityGamesWithCjkDialogueRequestTheFont() throws Exception {
        File game = folder.newFolder();
        File exe = new File(game, "bin/Game.exe");
        // The story text is under Game_Data/StreamingAssets, beside bin/Game.exe.
        File text = new File(game, "bin/Game_Data/StreamingAssets/story/en.json");
        Files.createDirectories(text.getParentFile().toPath());
        Files.write(text.toPath(), "{\"line\":\"hello\"}".getBytes(StandardCharsets.UTF_8));
        assertFalse(UnityDialogueFont.requested(game, exe, GameWorkload.UNITY_AOT));
        // Only the content of en.json changes between these calls, so the kana in the text decide;
        // a NATIVE workload still gets no font.
        Files.write(text.toPath(), "{\"line\":\"こんにちは\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(UnityDialogueFont.requested(game, exe, GameWorkload.UNITY_AOT));
        assertFalse(UnityDialogueFont.requested(game, exe, GameWorkload.NATIVE));
        // path is null until the unity default resources file exists, then gives its path relative
        // to the game folder.
        assertNull(UnityTextResources.path(game, exe));
        File resources = new File(game, "bin/Game_Data/Resources/unity default resources");
        Files.createDirectories(resources.getParentFile().toPath());
        Files.write(resources.toPath(), new byte[1]);
        assertEquals("bin/Game_Data/Resources/unity default resources", UnityTextResources.path(game, exe));
    }
}
