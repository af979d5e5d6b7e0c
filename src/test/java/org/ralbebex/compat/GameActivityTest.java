/*
 * Jobs C1-C6 and the Unreal part of C12, run from the compat start (GameActivity) on the packed
 * placeholder game: the launcher panel and its waits, deployment from the embedded zip, an embedded
 * .vnresources bundle or a companion file chosen in the picker, container creation and reuse, the
 * desktop shortcut and the display start, manual start, cancel, refusals and the diagnostics report.
 * Variants of the packed config are added as an extra asset path, as a second APK would add them.
 */
package org.ralbebex.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Application context from Robolectric; its files directory is the root under which every
     * deployed folder, container and marker checked below lives.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();
    /**
     * Replaced on each build call, so a test that calls start twice works with the second activity
     * from then on and the first controller is no longer consulted.
     */
    private ActivityController<GameActivity> controller;
    private GameActivity activity;

    /** Builds the activity; extra assets (name to bytes) are laid over the packed ones first. */
    private void build(Map<String, byte[]> assets) throws Exception {
        controller = Robolectric.buildActivity(GameActivity.class);
        activity = controller.get();
        // An empty map keeps only the packed assets, and no overlay APK is written.
        if (assets.isEmpty()) return;
        File apk = File.createTempFile("assets", ".apk", activity.getCacheDir());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (Map.Entry<String, byte[]> asset : assets.entrySet()) {
                // Entries go under assets/ralbebex/ so the activity opens them by the same names
                // it uses for the packed assets.
                zip.putNextEntry(new ZipEntry("assets/ralbebex/" + asset.getKey()));
                zip.write(asset.getValue());
            }
        }
        // addAssetPath returns a nonzero cookie when the path was added; this happens before
        // create or setup, so the activity reads the overlay from its first lifecycle call.
        assertTrue(activity.getAssets().addAssetPath(apk.getPath()) != 0);
    }

    /**
     * Besides setup, the window gains focus and the main looper is drained; the C1 test toggles
     * focus later to make the panel check again.
     */
    private void start(Map<String, byte[]> assets) throws Exception {
        build(assets);
        controller.setup();
        controller.windowFocusChanged(true);
        idle();
    }

    /**
     * Robolectric runs the main looper paused, so runnables posted by the activity or by finished
     * background work run only when the looper is idled.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Polls at most 500 times with a 20 ms sleep between tries, about ten seconds, draining the
     * looper each round so results posted from worker threads get delivered.
     */
    static <T> T await(Supplier<T> probe) {
        for (int i = 0; i < 500; i++) {
            idle();
            T value = probe.get();
            // A probe succeeds with any non-null value except Boolean.FALSE, so both object probes
            // and Boolean probes work: returning false keeps polling, returning true ends the
            // wait.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("not reached");
    }

    /**
     * The activity's panel is taken as the last child of the content view; tests rely on child 0
     * being the title, 1 the status text, 2 the launch button and 3 the settings button.
     */
    private ViewGroup panel() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private TextView status() { return (TextView) panel().getChildAt(1); }

    private Button launch() { return (Button) panel().getChildAt(2); }

    /**
     * getNextStartedActivity removes each intent it returns, so intents without a component are
     * consumed and passed over until an explicit start appears.
     */
    private Intent awaitDisplay() {
        return await(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            return started != null && started.getComponent() != null ? started : null;
        });
    }

    /** Waits for the failure dialog that showFailure opens and returns its message. */
    private String awaitFailure(String title) {
        // The latest dialog may be one dismissed earlier in the same test, so only a showing
        // dialog ends the wait.
        AlertDialog dialog = await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() ? latest : null;
        });
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // After a failure the launch button must carry this label, which later clicks in tests
        // rely on to start a new attempt.
        assertEquals("重试启动游戏", launch().getText().toString());
        // Dismissing stops this dialog from satisfying the next awaitFailure in the same test; the
        // message is still read from the shadow afterwards.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream input = app.getAssets().open("ralbebex/" + name)) { return input.readAllBytes(); }
    }

    private JSONObject config(String key, Object value) throws Exception {
        // Returns the packed config with one key set, used to build config.json overlays; the
        // result is still a JSONObject, so callers can chain further put calls.
        return new JSONObject(new String(asset("config.json"), StandardCharsets.UTF_8)).put(key, value);
    }

    private static Map<String, byte[]> assets(Object... pairs) {
        Map<String, byte[]> map = new LinkedHashMap<>();
        // Arguments alternate name then value; byte arrays are kept as they are, anything else (a
        // JSONObject, a String) is stored as its toString text in UTF-8.
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1] instanceof byte[] ? (byte[]) pairs[i + 1]
                    : pairs[i + 1].toString().getBytes(StandardCharsets.UTF_8));
        return map;
    }

    /** The packed game's files in manifest order, one after another: its .vnresources form. */
    private byte[] bundle() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(app.getAssets().open("ralbebex/game.zip"))) {
            // Every zip entry is read fully into memory, keyed by its path inside the zip.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) entries.put(entry.getName(), zip.readAllBytes());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JSONArray listed = new JSONObject(new String(asset("files.json"), StandardCharsets.UTF_8)).getJSONArray("files");
        // Files are concatenated with no separators in files.json order, so the bundle's layout is
        // given only by the manifest's order and sizes; a manifest path absent from the zip makes
        // write fail on null.
        for (int i = 0; i < listed.length(); i++) out.write(entries.get(listed.getJSONObject(i).getString("path")));
        return out.toByteArray();
    }

    /** Every manifest file is deployed with its size and digest, under the deployment marker. */
    private void assertDeployed() throws Exception {
        File game = new File(files, "ralbebex-game");
        JSONArray listed = new JSONObject(new String(asset("files.json"), StandardCharsets.UTF_8)).getJSONArray("files");
        for (int i = 0; i < listed.length(); i++) {
            JSONObject entry = listed.getJSONObject(i);
            // Each manifest path must exist under the deployed folder, otherwise readAllBytes
            // throws and the test fails.
            byte[] data = Files.readAllBytes(new File(game, entry.getString("path")).toPath());
            // The deployed bytes are hashed again and compared with the manifest's sha256 string,
            // so an entry that is present but altered also fails.
            assertEquals(entry.getString("sha256"), ResourceBundle.hex(MessageDigest.getInstance("SHA-256").digest(data)));
        }
        // The marker must hold exactly the config's deployment_id followed by one newline.
        assertEquals(new JSONObject(new String(asset("config.json"), StandardCharsets.UTF_8)).getString("deployment_id") + "\n",
                new String(Files.readAllBytes(new File(game, ".ralbebex-deployment").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Reads the container's JSON settings file from imagefs/home/xuser-<id>/.container.
     */
    private JSONObject container(int id) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(
                new File(files, "imagefs/home/xuser-" + id + "/.container").toPath()), StandardCharsets.UTF_8));
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** C1: panel, unfinished container kept apart, the wait for the image, then the start. */
    @Test public void panelWaitsForImageAndKeepsUnfinishedContainers() throws Exception {
        build(assets());
        // A container directory with no .container file stands in the home folder before create
        // runs.
        assertTrue(new File(files, "imagefs/home/xuser-2").mkdirs());
        controller.create();
        // create moves that directory into ralbebex-unfinished-containers, so the folder holds one
        // entry and the original path is gone.
        assertEquals(1, new File(files, "ralbebex-unfinished-containers").list().length);
        assertFalse(new File(files, "imagefs/home/xuser-2").exists());
        assertEquals("RalbeBex compat", ((TextView) panel().getChildAt(0)).getText().toString());
        // The version file is present once create has run; deleting it makes the image look absent
        // so the panel has to wait.
        assertTrue(new File(files, "imagefs/.winlator/.img_version").delete());
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        idle();
        assertEquals("正在初始化游戏兼容环境。若安装失败，请重新打开游戏。", status().getText().toString());
        // While waiting for the image the launch button is hidden, but the settings button still
        // opens its dialog.
        assertEquals(View.GONE, launch().getVisibility());
        ((Button) panel().getChildAt(3)).performClick();
        assertEquals("Runtime settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Writing the version back and then toggling focus makes the activity look again and go on
        // to start the display.
        Files.write(new File(files, "imagefs/.winlator/.img_version").toPath(), "11\n".getBytes());
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(GameDisplayActivity.class.getName(), awaitDisplay().getComponent().getClassName());
    }

    /** C1: a failed startup check shows the failure, and the button recreates the activity. */
    @Test public void initFailureShowsFailureAndButtonRecreates() throws Exception {
        build(assets());
        // A saved container id whose directory does not exist makes the startup check fail with
        // the incomplete-container message.
        activity.getSharedPreferences("GameActivity", Context.MODE_PRIVATE).edit().putInt("ralbebex_container_id", 3).commit();
        controller.setup();
        assertTrue(awaitFailure("启动失败").contains("已有的兼容容器配置不完整"));
        // Preferences are cleared so the recreated activity does not find the same broken id and
        // fail again.
        activity.getSharedPreferences("GameActivity", Context.MODE_PRIVATE).edit().clear().commit();
        launch().performClick();
        idle();
        // After the button recreates the activity, controller.get() yields the new instance, which
        // the rest of the test must use.
        activity = controller.get();
        controller.windowFocusChanged(true);
        assertEquals(GameDisplayActivity.class.getName(), awaitDisplay().getComponent().getClassName());
    }

    /** C2 and C4: embedded zip deployed, container created, shortcut written, display started once. */
    @Test public void launchDeploysCreatesContainerAndStartsDisplay() throws Exception {
        start(assets());
        Intent display = awaitDisplay();
        assertDeployed();
        assertEquals(GameDisplayActivity.class.getName(), display.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Defaults to 0 when the extra is missing, which would point container() at a directory
        // that does not exist.
        int id = display.getIntExtra("container_id", 0);
        JSONObject container = container(id);
        // The container maps drive D: to the canonical path of the deployed game folder.
        assertEquals("D:" + new File(files, "ralbebex-game").getCanonicalPath(), container.getString("drives"));
        assertEquals("turnip", container.getString("graphicsDriver"));
        // The DXVK revision is "default-dxvk1:" followed by archive_sha256 from dxvk-sofix.json,
        // so changing that archive changes the expected value.
        assertEquals("default-dxvk1:" + new JSONObject(new String(asset("dxvk-sofix.json"), StandardCharsets.UTF_8))
                .getString("archive_sha256"), container.getJSONObject("extraData").getString("gamepacker_dxvk1103_revision"));
        String desktop = read(display.getStringExtra("shortcut_path"));
        // The Java literal holds four backslashes per separator, so the desktop file must contain
        // D: then four backslashes, a dot, four backslashes and game.exe.
        assertTrue(desktop, desktop.contains("Exec=wine D:\\\\\\\\.\\\\\\\\game.exe\n"));
        assertTrue(desktop, desktop.contains("box64Preset=PERFORMANCE\n"));
        // The default of true makes a missing extra fail the check, so the packed native game must
        // send false explicitly.
        assertFalse(display.getBooleanExtra("org.ralbebex.compat.CAMERA_PLAYER", true));
        assertTrue(display.hasExtra("org.ralbebex.compat.LAUNCH_ATTEMPT"));
        // awaitDisplay already consumed the first start, so a null here means pausing, resuming
        // and refocusing do not start the display a second time.
        controller.pause().resume().windowFocusChanged(true);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A second start finds the saved container instead of creating another.
        start(assets());
        assertEquals(id, awaitDisplay().getIntExtra("container_id", 0));
        // Only one directory exists in imagefs/home, proving no second container was created.
        assertEquals(1, new File(files, "imagefs/home").list().length);
    }

    /** C2: the embedded .vnresources bundle deploys the same files as the zip. */
    @Test public void embeddedBundleDeploysSameFiles() throws Exception {
        byte[] bundle = bundle();
        // The overlay config turns on embedded_bundle and supplies game.vnresources built from the
        // packed zip, so deployment reads the bundle instead.
        start(assets("config.json", config("embedded_bundle", true), "game.vnresources", bundle));
        awaitDisplay();
        assertDeployed();
    }

    /** C2 and C6: a corrupted file stops the deploy; the report lists the phases; copy works. */
    @Test public void corruptedFileFailsAndDiagnosticsReportPhases() throws Exception {
        byte[] bundle = bundle();
        // Flipping the lowest bit of the last byte leaves every size unchanged but corrupts the
        // last manifest file, so only its digest check fails.
        bundle[bundle.length - 1] ^= 1;
        start(assets("config.json", config("embedded_bundle", true), "game.vnresources", bundle));
        assertTrue(awaitFailure("启动失败").contains("资源完整性校验失败"));
        assertFalse(new File(files, "ralbebex-game").exists());
        // Neither the final game folder nor the staging folder is left behind after the failed
        // check.
        assertFalse(new File(files, "ralbebex-resource-stage-v2").exists());
        // A long click on the status text opens the diagnostics report for the latest attempt.
        status().performLongClick();
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(report).getMessage().toString();
        assertTrue(text, text.startsWith("最近一次启动尝试：准备失败"));
        assertTrue(text, text.contains("\"failed_after\": \"准备游戏资源\""));
        assertTrue(text, text.contains("\"graphics_driver\": \"turnip\""));
        // The positive button copies the report; the clipboard must then hold exactly the shown
        // text.
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** C3: the picker is offered; a cancelled pick returns, a file:// pick is refused, content:// deploys. */
    @Test public void companionPickerDeploysChosenBundle() throws Exception {
        byte[] bundle = bundle();
        // resource_mode external turns the launch button into a file picker instead of deploying
        // at once.
        start(assets("config.json", config("resource_mode", "external")));
        assertEquals("选择配套资源文件", launch().getText().toString());
        ShadowActivity shadow = shadowOf(activity);
        launch().performClick();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // A cancelled pick leaves the button as a picker and shows no failure.
        shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("选择配套资源文件", launch().getText().toString());
        launch().performClick();
        picker = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/game.vnresources")));
        assertTrue(awaitFailure("启动失败").contains("请选择配套 .vnresources 文件"));
        Uri chosen = Uri.parse("content://org.ralbebex.test/game.vnresources");
        // Robolectric's content resolver serves the bundle bytes for this content URI when the
        // activity opens it.
        shadowOf(activity.getContentResolver()).registerInputStream(chosen, new java.io.ByteArrayInputStream(bundle));
        launch().performClick();
        picker = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        awaitDisplay();
        assertDeployed();
    }

    /** C2: cancel closes the chosen file mid-read; nothing is published. */
    @Test public void cancelStopsPreparation() throws Exception {
        // reading fires once a read has begun; closed releases the blocked read when the activity
        // closes the stream.
        CountDownLatch reading = new CountDownLatch(1), closed = new CountDownLatch(1);
        InputStream stalled = new InputStream() {
            // The read blocks until close is called and then throws, so preparation stays mid-read
            // until cancel closes the chosen file.
            @Override public int read() throws IOException {
                reading.countDown();
                try { closed.await(); } catch (InterruptedException e) { throw new IOException(e); }
                throw new IOException("closed");
            }
            @Override public void close() { closed.countDown(); }
        };
        start(assets("config.json", config("resource_mode", "external")));
        Uri chosen = Uri.parse("content://org.ralbebex.test/stalled.vnresources");
        shadowOf(activity.getContentResolver()).registerInputStream(chosen, stalled);
        launch().performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(chosen));
        // Waiting for the first read ensures preparation is running before the cancel label is
        // checked and clicked.
        assertTrue(reading.await(10, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals("取消准备", launch().getText().toString());
        launch().performClick();
        assertTrue(awaitFailure("准备已取消").contains("本次未完成的资源准备已取消"));
        // With the read failed by cancel, no game folder is published.
        assertFalse(new File(files, "ralbebex-game").exists());
    }

    /** C5: the standard (compatibility) mode waits for "Start game". */
    @Test public void standardModeStartsOnButton() throws Exception {
        // The runtime preference compatibility set to true selects the standard mode, which
        // deploys nothing until the button is pressed.
        app.getSharedPreferences("ralbebex-runtime", Context.MODE_PRIVATE).edit().putBoolean("compatibility", true).commit();
        start(assets());
        assertEquals("Start game", launch().getText().toString());
        assertEquals("Ready", status().getText().toString());
        assertFalse(new File(files, "ralbebex-game").exists());
        launch().performClick();
        String desktop = read(awaitDisplay().getStringExtra("shortcut_path"));
        // The standard mode writes the STABILITY preset, where the default start wrote
        // PERFORMANCE.
        assertTrue(desktop, desktop.contains("box64Preset=STABILITY\n"));
    }

    /** C4: a legacy container (name and drive) is reused and its Turnip environment normalized. */
    @Test public void legacyContainerIsReusedWithTurnipDefaults() throws Exception {
        File game = new File(files, "ralbebex-game");
        assertTrue(new File(game, "data").mkdirs());
        Files.write(new File(game, "game.exe").toPath(), new byte[]{'M', 'Z'});
        // The marker matches the packed deployment_id, so this hand-made folder counts as the
        // current deployment; config("x", 0) is used only to read the config.
        Files.write(new File(game, ".ralbebex-deployment").toPath(), (config("x", 0).getString("deployment_id") + "\n").getBytes());
        File legacy = new File(files, "imagefs/home/xuser-4");
        assertTrue(legacy.mkdirs());
        // The legacy container carries only a name, a drive and envVars that hold a heap override
        // and a sysmem flag.
        Files.write(new File(legacy, ".container").toPath(), new JSONObject().put("name", "RalbeBex")
                .put("drives", "D:" + game.getCanonicalPath())
                .put("envVars", "TU_OVERRIDE_HEAP_SIZE=4096 TU_DEBUG=sysmem,noconform").toString().getBytes());
        start(assets());
        // With no saved id, the container is found by name and drive and id 4 is reused.
        assertEquals(4, awaitDisplay().getIntExtra("container_id", 0));
        // Normalization drops the heap override and the sysmem entry and keeps only the noconform
        // debug flag.
        assertEquals("TU_DEBUG=noconform", container(4).getString("envVars"));
        // A second container with the same name and drive makes the match ambiguous.
        File twin = new File(files, "imagefs/home/xuser-5");
        assertTrue(twin.mkdirs());
        Files.copy(new File(legacy, ".container").toPath(), new File(twin, ".container").toPath());
        // Clearing the saved id forces a new search by name and drive, which now matches both
        // xuser-4 and xuser-5.
        app.getSharedPreferences("GameActivity", Context.MODE_PRIVATE).edit().clear().commit();
        start(assets());
        assertTrue(awaitFailure("启动失败").contains("已有多个游戏容器"));
    }

    /** Deploy never overwrites: an unmarked folder or another deployment id is refused. */
    @Test public void deployRefusesExistingFolders() throws Exception {
        File game = new File(files, "ralbebex-game");
        // An empty folder with no deployment marker already stands where the game would be
        // deployed.
        assertTrue(game.mkdirs());
        start(assets());
        assertTrue(awaitFailure("启动失败").contains("发现未完成或已有游戏目录"));
        // A marker with a different deployment id is refused for a version mismatch instead.
        Files.write(new File(game, ".ralbebex-deployment").toPath(), "other\n".getBytes());
        launch().performClick();
        assertTrue(awaitFailure("启动失败").contains("游戏资源版本与已有目录不同"));
        // Only the marker is in the folder, so neither attempt wrote game files into it.
        assertEquals(1, game.list().length);
    }

    /** C12: an Unreal launcher runs its shipping entry with engine arguments and the AA workaround. */
    @Test public void unrealGameUsesShippingEntryAndAaWorkaround() throws Exception {
        String shipping = "Foo/Binaries/Win64/Foo-Win64-Shipping.exe";
        Map<String, byte[]> game = new LinkedHashMap<>();
        // The launcher's text names the bootstrap, a runtime DLL, the shipping path with
        // backslashes and the project name, each ended by NUL.
        game.put("Foo.exe", GameWorkloadTest.pe64("BootstrapPackagedGame-Win64-Shipping.exe\0vcruntime140_1.dll\0"
                + shipping.replace('/', '\\') + "\0Foo\0"));
        game.put(shipping, GameWorkloadTest.pe64(""));
        // The pak path puts a Content folder beside the project's Binaries, giving the Unreal
        // layout.
        game.put("Foo/Content/Paks/Foo.pak", new byte[]{1, 2, 3});
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        JSONArray listed = new JSONArray();
        // The sum of all file sizes is written both as resource_bytes in the config and as bytes
        // in the manifest.
        long total = 0;
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            for (Map.Entry<String, byte[]> file : game.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                total += file.getValue().length;
                listed.put(new JSONObject().put("path", file.getKey()).put("bytes", file.getValue().length)
                        .put("sha256", ResourceBundle.hex(MessageDigest.getInstance("SHA-256").digest(file.getValue()))));
            }
        }
        // The config, manifest and zip overlays replace all three packed assets, so this game is
        // deployed instead of the packed one.
        start(assets("config.json", config("executable", "Foo.exe").put("resource_bytes", total),
                "files.json", new JSONObject().put("bytes", total).put("files", listed), "game.zip", zipped.toByteArray()));
        Intent display = awaitDisplay();
        // The default of false makes a missing extra fail, so the Unreal start must send true.
        assertTrue(display.getBooleanExtra("org.ralbebex.compat.CAMERA_PLAYER", false));
        String desktop = read(display.getStringExtra("shortcut_path"));
        assertTrue(desktop, desktop.contains("Foo-Win64-Shipping.exe\n"));
        assertTrue(desktop, desktop.contains("execArgs=-dx11\n"));
        assertTrue(desktop, desktop.contains("BOX64_AVX=0"));
        // Engine.ini is written under the container's Wine prefix in
        // AppData/Local/<project>/Saved, with Foo taken from the launcher's strings.
        String engine = read(files + "/imagefs/home/xuser-" + display.getIntExtra("container_id", 0)
                + "/.wine/drive_c/users/xuser/AppData/Local/Foo/Saved/Config/WindowsNoEditor/Engine.ini");
        // The ini uses CRLF line endings, and the AA line must directly follow its section header.
        assertTrue(engine, engine.contains("[SystemSettings]\r\nr.DefaultFeature.AntiAliasing=0\r\n"));
    }
}
