/*
 * Jobs W1-W4 of the runtime template, run from its start (GameActivity) on the packed placeholder
 * game: the WebView's client serves the page from assets, the tools menu backs up and imports saves,
 * exports logs, reloads and opens the game's own menu, the translation menu exports, imports and
 * disables the Tyrano catalog, and fullscreen video and back behave as the activity says.
 */
package org.ralbebex.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The URL of a scenario script, requested directly to compare the translated text with the
     * original.
     */
    private static final String SCENE = GameActivity.ORIGIN + "/game/data/scenario/first.ks";
    private GameActivity activity;
    private WebView web;
    private Button tools;

    /**
     * start gives the window focus, then takes the WebView and the tools button as the first two
     * children of the root layout, and waits until the WebView has loaded HOME.
     */
    private void start() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        tools = (Button) root.getChildAt(1);
        await(() -> GameActivity.HOME.equals(shadowOf(web).getLastLoadedUrl()));
    }

    /**
     * The loop polls up to 100 times, each advancing the main looper 50 ms and sleeping 20 ms; the
     * failure message includes the latest toast, where the activity reports its outcomes.
     */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue("condition not reached, toast " + ShadowToast.getTextOfLatestToast(), condition.getAsBoolean());
    }

    /**
     * The client's shouldInterceptRequest is called directly with a hand-built main-frame request;
     * the range header is passed in lower case.
     */
    private WebResourceResponse request(String method, String url, String range) {
        Map<String, String> headers = new HashMap<>();
        if (range != null) headers.put("range", range);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        });
    }

    /**
     * The response stream is closed once read.
     */
    private static byte[] body(WebResourceResponse response) throws Exception {
        try (InputStream in = response.getData()) { return in.readAllBytes(); }
    }

    private byte[] asset(String path) throws Exception {
        try (InputStream in = activity.getAssets().open(path)) { return in.readAllBytes(); }
    }

    /** Opens the tools menu, answers its probe for the game's own menu, and picks item. */
    private void tool(int item, boolean gameMenu) {
        tools.performClick();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(gameMenu ? "true" : "false");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(gameMenu ? 6 : 5, menu.getMenu().size());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        // The menu is dismissed so the next call's getLatestPopupMenu sees a new one.
        menu.dismiss();
    }

    /** Answers the document picker that the activity started, as Android does, with uri. */
    private void pick(String action, Uri uri) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The action check catches a picker that creates where it should open, or the reverse.
        assertEquals(action, picker.getAction());
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(uri));
    }

    private ByteArrayOutputStream exportTo(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Uri uri = Uri.parse("content://documents/" + name);
        // The output stream is registered before the picker is answered, so the export writes into
        // this buffer.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, out);
        pick(Intent.ACTION_CREATE_DOCUMENT, uri);
        return out;
    }

    private void importFrom(String name, byte[] data) {
        Uri uri = Uri.parse("content://documents/" + name);
        // The input is registered before answering, so the import reads exactly these bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        pick(Intent.ACTION_OPEN_DOCUMENT, uri);
    }

    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the positive button posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void servesTheGameFromAssetsOnly() throws Exception {
        start();
        WebResourceResponse page = request("GET", GameActivity.HOME, null);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertArrayEquals(asset("game/index.html"), body(page));
        byte[] script = asset("game/app.js");
        // "bytes=2-5" is inclusive, so 4 bytes come back: indexes 2 to 5, which copyOfRange(2, 6)
        // selects.
        WebResourceResponse part = request("GET", GameActivity.ORIGIN + "/game/app.js", "bytes=2-5");
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 2-5/" + script.length, part.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(script, 2, 6), body(part));
        // A HEAD request reports the file's full Content-Length but sends an empty body.
        WebResourceResponse head = request("HEAD", GameActivity.ORIGIN + "/game/style.css", null);
        assertEquals(String.valueOf(asset("game/style.css").length), head.getResponseHeaders().get("Content-Length"));
        assertEquals(0, body(head).length);
        assertEquals(405, request("POST", GameActivity.HOME, null).getStatusCode());
        // Another host, a file at the origin root, and an encoded ".." that would climb out of
        // /game are all refused with 403.
        assertEquals(403, request("GET", "https://example.org/game/index.html", null).getStatusCode());
        assertEquals(403, request("GET", GameActivity.ORIGIN + "/ralbebex-build.json", null).getStatusCode());
        assertEquals(403, request("GET", GameActivity.ORIGIN + "/game/%2e%2e/ralbebex-build.json", null).getStatusCode());
        assertEquals(404, request("GET", GameActivity.ORIGIN + "/game/missing.png", null).getStatusCode());
        WebResourceResponse outside = request("GET", GameActivity.HOME, "bytes=100000-");
        assertEquals(416, outside.getStatusCode());
        assertEquals("bytes */" + asset("game/index.html").length, outside.getResponseHeaders().get("Content-Range"));
        // Directory URLs serve their index; navigation never leaves the game path.
        assertArrayEquals(asset("game/index.html"), body(request("GET", GameActivity.ORIGIN + "/game/", null)));
        // true stops the WebView from loading the outside URL; false lets the game's own scene
        // load.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SCENE));
    }

    @Test
    public void toolsBackUpAndImportSaves() throws Exception {
        start();
        // Item 0 backs up saves: the activity reads localStorage by script, and the answer is
        // JSON-quoted because evaluateJavascript returns the string as a JSON value.
        tool(0, false);
        String save = new JSONObject().put("format", "ralbebex-localstorage").put("version", 1)
                .put("origin", GameActivity.ORIGIN)
                .put("entries", new JSONArray().put(new JSONArray().put("line").put("1"))).toString();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(save));
        ByteArrayOutputStream backup = exportTo("save.json");
        await(() -> "已导出。".equals(ShadowToast.getTextOfLatestToast()));
        // The exported backup is exactly the string the script returned.
        assertEquals(save, backup.toString(StandardCharsets.UTF_8));

        tool(1, false);
        importFrom("save.json", backup.toByteArray());
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Importing asks for confirmation first; confirming evaluates a script that writes
        // localStorage.
        confirm();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("localStorage.setItem"));
        // Answering "ok" makes the activity reload the page exactly once.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // A save from another origin is refused before any dialog.
        ShadowDialog.reset();
        // ShadowDialog.reset clears earlier dialogs so assertNull sees only dialogs from this
        // import.
        tool(1, false);
        // Changing the origin host makes the save belong to another origin; it is refused with a
        // toast and no dialog.
        importFrom("other.json", save.replace("appassets.androidplatform.net", "example.org").getBytes(StandardCharsets.UTF_8));
        await(() -> "无效的 VN Forge 存档文件，或文件超过 8 MiB。".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void toolsExportLogsReloadAndOpenTheGameMenu() throws Exception {
        start();
        tool(2, false);
        ByteArrayOutputStream log = exportTo("log.txt");
        // The log is written in the background, so the test waits for bytes before reading.
        await(() -> log.size() > 0);
        assertTrue(log.toString(StandardCharsets.UTF_8).startsWith("VN Forge offline runtime diagnostics\n"));
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("runtime resumed"));

        // Item 4 reloads only after confirmation.
        tool(4, false);
        confirm();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // Item 5 exists only when the probe answers true, and its script ends with "(true)".
        tool(5, true);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith("(true)"));
    }

    @Test
    public void tyranoTranslationExportImportAndDisable() throws Exception {
        start();
        tool(3, false);
        // Item 3 opens a list dialog: entry 0 exports, entry 1 imports after confirmation, entry 2
        // disables after confirmation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ByteArrayOutputStream exported = exportTo("translation.json");
        await(() -> exported.size() > 0);
        assertArrayEquals(asset("ralbebex-translation/catalog.json"), exported.toByteArray());

        JSONObject catalog = new JSONObject(exported.toString(StandardCharsets.UTF_8));
        // Only the first entry is translated; after the import and one reload, the served scene
        // shows that translation before [p].
        catalog.getJSONArray("entries").getJSONObject(0).put("translation", "欢迎来到占位游戏。");
        tool(3, false);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        confirm();
        importFrom("translated.json", catalog.toString().getBytes(StandardCharsets.UTF_8));
        await(() -> shadowOf(web).getReloadInvocations() == 1);
        String scene = new String(body(request("GET", SCENE, null)), StandardCharsets.UTF_8);
        assertTrue(scene.contains("欢迎来到占位游戏。[p]\nPress Next to read on."));

        tool(3, false);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        confirm();
        // Disabling reloads a second time, and the scene is served as packaged again.
        await(() -> shadowOf(web).getReloadInvocations() == 2);
        assertArrayEquals(asset("game/data/scenario/first.ks"), body(request("GET", SCENE, null)));
    }

    @Test
    public void staleTranslationStateWarnsAndServesTheOriginal() throws Exception {
        File state = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ralbebex-translation-state");
        // This state file starts with "1" and holds an engine-only catalog; at start it triggers a
        // warning toast and the original scene is served.
        Files.write(state.toPath(), "1{\"engine\":\"tyrano\"}".getBytes(StandardCharsets.UTF_8));
        start();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("原有译文与当前 APK 不匹配或已损坏"));
        assertArrayEquals(asset("game/data/scenario/first.ks"), body(request("GET", SCENE, null)));
    }

    @Test
    public void fullscreenVideoAndBack() {
        start();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = new boolean[2];
        // Showing a custom view hides both the WebView and the tools button, and places the video
        // in the layout.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.GONE, tools.getVisibility());
        assertTrue(video.getParent() != null);
        // A second custom view while one is showing gets its own hide callback called at once, and
        // the first stays shown.
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertFalse(hidden[0]);

        // Back closes the custom view: its callback runs, the video leaves the layout and both
        // views are visible again.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, tools.getVisibility());
        // With nothing fullscreen, back opens the tools menu instead of leaving.
        activity.onBackPressed();
        // The second back leaves the activity running and evaluates a script ending with
        // "(false)".
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith("(false)"));
    }

    @Test
    public void softwareVideoModeInjectsTheCanvasShim() {
        start();
        // onPageFinished is called directly, and the script it evaluates must contain the video
        // shim's name.
        shadowOf(web).getWebViewClient().onPageFinished(web, GameActivity.HOME);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__ralbebexVideoShim"));
    }
}
