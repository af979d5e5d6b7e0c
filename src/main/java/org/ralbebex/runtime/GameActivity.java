/*
 * Runs a packaged web game inside a locked-down WebView that is fed only from APK assets through a
 * request interceptor. onCreate configures the WebView and loads an optional translation catalog
 * on the single background executor. Only after that does it load HOME, so every intercepted
 * request sees the final translations value. intercept maps each allowed URL to an asset or to
 * translated bytes, honouring a single byte range through Range and LimitedInputStream. A floating
 * button opens a tools menu for localStorage backup and restore, translation import and export,
 * log export and reload; file work runs on io and reports back on the UI thread, while the
 * destroyed flag stops late callbacks from touching a torn-down activity.
 */
package org.ralbebex.runtime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local-only shell for one exported static site. Only the private HTTPS origin
 * is transformed into bundled assets; every other navigation and resource is denied.
 */
public final class GameActivity extends Activity {
    public static final String ORIGIN = "https://appassets.androidplatform.net";
    public static final String HOME = ORIGIN + "/game/index.html";

    /**
     * Request codes for startActivityForResult, plus the 8 MiB cap (8,388,608 bytes) shared by
     * backup export and save import.
     */
    private static final int EXPORT = 20, IMPORT = 21, IMPORT_TRANSLATION = 22, MAX_BACKUP = 8 * 1024 * 1024;

    /**
     * Null after onDestroy, which is why the lifecycle hooks, backup and restore check it before
     * use.
     */
    private WebView game;
    private Button controls;
    private FrameLayout root;
    /**
     * Non-null while the WebView's fullscreen custom view is attached to root; openTools,
     * onShowCustomView and onBackPressed all branch on it.
     */
    private View fullscreen;
    /**
     * Timestamped diagnostic lines, capped at 400 by log and read by exportLogs; both are
     * synchronized on the activity because the io thread also logs.
     */
    private final ArrayDeque<String> events = new ArrayDeque<>();
    // Access-ordered cache of asset lengths, bounded to 512 entries.
    private final Map<String, Long> lengths = new LinkedHashMap<String, Long>(128, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > 512;
        }
    };
    /**
     * A single thread, so catalog loading, translation updates, save imports and exports run one
     * at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bytes waiting for the user to pick a destination; non-null means an export is in flight, and
     * chooseExport refuses another.
     */
    private byte[] pendingExport;
    private android.webkit.WebChromeClient.CustomViewCallback fullscreenCallback;
    private PopupMenu toolsMenu;
    private boolean softwareVideoMode;
    /**
     * Volatile because io-thread work and posted UI callbacks read it to skip their work after
     * onDestroy.
     */
    private volatile boolean destroyed;
    /**
     * Written on the io thread in onCreate and read by intercept on WebView threads, hence
     * volatile; it stays null if the catalog failed to load.
     */
    private volatile GameTranslations translations;
    /**
     * Set before a translation picker or disable starts, and cleared on the UI thread when that
     * operation ends or is cancelled, so only one runs at a time.
     */
    private boolean translationBusy;

    /**
     * Injected after each page load in software video mode. It keeps a canvas beside every video
     * element and, on each animation frame, copies the current video frame into it with matching
     * position, size and appearance. Whenever the geometry cannot be matched (native controls, too
     * little data, zero size, hidden, a clipping ancestor, a different offset parent, or more than
     * 2 px drift), the canvas is hidden instead. The window flag stops repeated injections from
     * starting a second loop.
     */
    private static final String VIDEO_CANVAS_SHIM = "(function () {\n" +
        "    if (window.__ralbebexVideoShim) return;\n" +
        "    window.__ralbebexVideoShim = true;\n" +
        "    var entries = [];\n" +
        "    function find(video) {\n" +
        "        for (var i = 0; i < entries.length; i++) if (entries[i].video === video) return entries[i];\n" +
        "        return null;\n" +
        "    }\n" +
        "    function create(video) {\n" +
        "        var canvas = document.createElement('canvas');\n" +
        "        canvas.setAttribute('data-ralbebex-overlay', '1');\n" +
        "        canvas.setAttribute('aria-hidden', 'true');\n" +
        "        canvas.style.display = 'none';\n" +
        "        var entry = {video: video, canvas: canvas, ctx: canvas.getContext('2d')};\n" +
        "        entries.push(entry);\n" +
        "        return entry;\n" +
        "    }\n" +
        "    function drop(entry) {\n" +
        "        entry.canvas.style.display = 'none';\n" +
        "        if (entry.canvas.parentNode) entry.canvas.parentNode.removeChild(entry.canvas);\n" +
        "        entries.splice(entries.indexOf(entry), 1);\n" +
        "    }\n" +
        "    function paint(entry) {\n" +
        "        var video = entry.video, canvas = entry.canvas;\n" +
        "        // A sibling participates in the game's stacking context, clipping and\n" +
        "        // ancestor opacity. A body-level maximum-z-index canvas covers dialogs.\n" +
        "        if (canvas.parentNode !== video.parentNode || video.nextSibling !== canvas) {\n" +
        "            video.parentNode.insertBefore(canvas, video.nextSibling);\n" +
        "        }\n" +
        "        var css = getComputedStyle(video), rect = video.getBoundingClientRect();\n" +
        "        if (!entry.ctx || video.controls || video.readyState < 2 || !video.videoWidth || !video.videoHeight ||\n" +
        "                rect.width < 1 || rect.height < 1 || css.visibility !== 'visible' ||\n" +
        "                css.display === 'none' || Number(css.opacity) === 0) {\n" +
        "            canvas.style.display = 'none';\n" +
        "            return;\n" +
        "        }\n" +
        "        // Native controls and non-positioned clipping ancestors cannot be\n" +
        "        // reproduced safely by an absolute canvas. Preserve the game's layout.\n" +
        "        if (css.position !== 'fixed') {\n" +
        "            for (var parent = video.parentElement; parent && parent !== video.offsetParent; parent = parent.parentElement) {\n" +
        "                var parentCSS = getComputedStyle(parent);\n" +
        "                if (/(auto|scroll|hidden|clip)/.test(parentCSS.overflow + ' ' + parentCSS.overflowX + ' ' + parentCSS.overflowY)) {\n" +
        "                    canvas.style.display = 'none';\n" +
        "                    return;\n" +
        "                }\n" +
        "            }\n" +
        "        }\n" +
        "        var style = canvas.style;\n" +
        "        style.position = css.position === 'fixed' ? 'fixed' : 'absolute';\n" +
        "        style.left = video.offsetLeft + 'px'; style.top = video.offsetTop + 'px';\n" +
        "        style.width = video.offsetWidth + 'px'; style.height = video.offsetHeight + 'px';\n" +
        "        style.margin = '0'; style.boxSizing = 'border-box'; style.pointerEvents = 'none';\n" +
        "        style.zIndex = css.zIndex; style.display = 'block';\n" +
        "        var copied = ['opacity', 'visibility', 'objectFit', 'objectPosition', 'transform',\n" +
        "            'transformOrigin', 'borderTopWidth', 'borderRightWidth', 'borderBottomWidth',\n" +
        "            'borderLeftWidth', 'borderTopStyle', 'borderRightStyle', 'borderBottomStyle',\n" +
        "            'borderLeftStyle', 'borderTopColor', 'borderRightColor', 'borderBottomColor',\n" +
        "            'borderLeftColor', 'paddingTop', 'paddingRight', 'paddingBottom', 'paddingLeft',\n" +
        "            'borderRadius', 'clipPath', 'filter'];\n" +
        "        for (var i = 0; i < copied.length; i++) style[copied[i]] = css[copied[i]];\n" +
        "        if (canvas.offsetParent !== video.offsetParent) {\n" +
        "            // Do not put a stale frame at a knowingly wrong coordinate origin.\n" +
        "            style.display = 'none';\n" +
        "            return;\n" +
        "        }\n" +
        "        var painted = canvas.getBoundingClientRect();\n" +
        "        if (Math.abs(painted.left - rect.left) > 2 || Math.abs(painted.top - rect.top) > 2 ||\n" +
        "                Math.abs(painted.width - rect.width) > 2 || Math.abs(painted.height - rect.height) > 2) {\n" +
        "            style.display = 'none';\n" +
        "            return;\n" +
        "        }\n" +
        "        if (canvas.width !== video.videoWidth) canvas.width = video.videoWidth;\n" +
        "        if (canvas.height !== video.videoHeight) canvas.height = video.videoHeight;\n" +
        "        try { entry.ctx.drawImage(video, 0, 0, canvas.width, canvas.height); }\n" +
        "        catch (error) { style.display = 'none'; }\n" +
        "    }\n" +
        "    function frame() {\n" +
        "        try {\n" +
        "            var videos = Array.prototype.slice.call(document.querySelectorAll('video'));\n" +
        "            for (var i = entries.length - 1; i >= 0; i--) {\n" +
        "                if (videos.indexOf(entries[i].video) < 0) drop(entries[i]);\n" +
        "            }\n" +
        "            for (var j = 0; j < videos.length; j++) {\n" +
        "                var entry = find(videos[j]) || create(videos[j]);\n" +
        "                try { paint(entry); } catch (error) { entry.canvas.style.display = 'none'; }\n" +
        "            }\n" +
        "        } finally { requestAnimationFrame(frame); }\n" +
        "    }\n" +
        "    requestAnimationFrame(frame);\n" +
        "})();\n";

    /**
     * Reads the build descriptor from assets and returns true only when engine is "tyrano" and
     * tyrano_rendering is "software"; a missing file, bad JSON or any other failure yields false.
     */
    private boolean readSoftwareVideoMode() {
        try (InputStream input = getAssets().open("ralbebex-build.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Reading stops once the content would pass 8192 bytes, so an oversized descriptor
                // counts as off and is never fully buffered.
                if (output.size() + count > 8192) return false;
                output.write(buffer, 0, count);
            }
            JSONObject value = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            return "tyrano".equals(value.optString("engine")) &&
                "software".equals(value.optString("tyrano_rendering"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds the view tree, restricts the WebView, wires both clients, then holds back the first
     * page load until the translation catalog attempt finishes on io.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Read before the WebViewClient is created, since onPageFinished consults it on every
        // load.
        softwareVideoMode = readSoftwareVideoMode();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        game = new WebView(this);
        game.setBackgroundColor(Color.BLACK);
        root.addView(game, new FrameLayout.LayoutParams(-1, -1));
        // File and content access, cross-origin file URLs, mixed content, geolocation, popups and
        // zoom are all switched off; the game is served only through intercept.
        WebSettings s = game.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setGeolocationEnabled(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(game, false);
        WebView.setWebContentsDebuggingEnabled(false);
        // Downloads are never started; the attempt is only recorded.
        game.setDownloadListener((u, a, c, m, l) -> log("download blocked"));

        // Routes every resource through intercept and keeps top-level navigation inside the game
        // path.
        game.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return intercept(r);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true cancels the navigation, so only URLs that pass isGameUri load in
                // the WebView.
                boolean deny = !isGameUri(r.getUrl());
                if (deny) log("navigation blocked");
                return deny;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String u) {
                return !isGameUri(Uri.parse(u));
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                log("page ready");
                // When the page defines window.TYRANO, a style tag hides the engine's .button_menu
                // and disables clicks on it; the id check keeps it from being added twice. The
                // tools menu later detects this style and offers the hidden menu as an extra item.
                v.evaluateJavascript("(function(){if(!window.TYRANO || document.getElementById('gp-reader-menu-style'))return;" +
                    "var s=document.createElement('style');s.id='gp-reader-menu-style';" +
                    "s.textContent='.button_menu{opacity:0!important;pointer-events:none!important}';" +
                    "document.head.appendChild(s)})()", null);
                if (softwareVideoMode) {
                    v.evaluateJavascript(VIDEO_CANVAS_SHIM, null);
                }
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                log("web error code=" + e.getErrorCode());
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) {
                log("resource status=" + e.getStatusCode());
            }

            @Override
            public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                // Any TLS error cancels the request instead of proceeding.
                h.cancel();
                log("TLS request blocked");
            }
        });

        game.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                // Only the level and line number are recorded, never the message text; returning
                // true marks the message as handled.
                log("console " + m.messageLevel().name() + " line=" + m.lineNumber());
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest r) {
                // Web permission requests, geolocation prompts and file choosers are all refused.
                r.deny();
                log("permission blocked");
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String o, GeolocationPermissions.Callback c) {
                c.invoke(o, false, false);
            }

            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> c, FileChooserParams p) {
                c.onReceiveValue(null);
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is already shown is dismissed at once, so
                // its callback is not left waiting.
                if (fullscreen != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                // The game view and the button are hidden while the custom view fills root;
                // closeFullscreen reverses each of these steps.
                fullscreen = view;
                fullscreenCallback = callback;
                dismissTools();
                game.setVisibility(View.GONE);
                controls.setVisibility(View.GONE);
                root.addView(view, new FrameLayout.LayoutParams(-1, -1));
                immersive();
            }

            @Override
            public void onHideCustomView() {
                closeFullscreen();
            }
        });

        createControls();
        log("runtime start Android=" + Build.VERSION.SDK_INT);
        // The catalog is built off the UI thread, and a failure leaves translations null so the
        // game loads untranslated. HOME is loaded only from the posted runnable, after the field
        // has its final value.
        io.execute(() -> {
            try {
                translations = new GameTranslations(this, this::checkTranslationWork);
            } catch (Exception ignored) {
                log("optional translation catalog unavailable");
            }
            runOnUiThread(() -> {
                // The activity may have been destroyed while the catalog loaded, in which case
                // game is already null.
                if (destroyed) return;
                if (translations != null && translations.warning() != null) notice(translations.warning());
                game.loadUrl(HOME);
            });
        });
        immersive();
    }

    /**
     * Adds a 48 dp square button at the top right. Its rounded background is inset by 7 dp on each
     * side, so the visible pill is 34 dp: at density 3 that is 102 px inside a 144 px button.
     */
    private void createControls() {
        controls = new Button(this);
        controls.setText("⋯");
        controls.setTextSize(20);
        controls.setContentDescription("展开游戏工具");
        controls.setTextColor(Color.WHITE);
        controls.setPadding(0, 0, 0, 0);
        controls.setMinWidth(0);
        controls.setMinHeight(0);
        controls.setStateListAnimator(null);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable visual = new GradientDrawable();
        visual.setColor(0xaa282d31);
        visual.setCornerRadius(24 * density);
        controls.setBackground(new android.graphics.drawable.InsetDrawable(
            visual, Math.round(7 * density)));
        int size = Math.round(48 * density);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(size, size, Gravity.RIGHT | Gravity.TOP);
        p.topMargin = p.rightMargin = Math.round(4 * density);
        root.addView(controls, p);
        controls.setOnClickListener(view -> openTools());
    }

    /**
     * Builds the tools popup with fixed items 0 to 4, then asks the page asynchronously whether
     * its own hidden menu button is usable before showing the popup.
     */
    private void openTools() {
        // Only one popup at a time, and none while fullscreen video covers the game.
        if (toolsMenu != null || fullscreen != null) return;
        final PopupMenu menu = new PopupMenu(this, controls, Gravity.RIGHT);
        toolsMenu = menu;
        String[] titles = {"备份存档", "导入存档", "导出日志", "译文", "重载"};
        for (int i = 0; i < titles.length; i++) menu.getMenu().add(0, i, 0, titles[i]);
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 0: backup(); return true;
                case 1: chooseImport(); return true;
                case 2: exportLogs(); return true;
                case 3: showTranslationMenu(); return true;
                case 4:
                    new AlertDialog.Builder(this)
                        .setMessage("重新载入游戏？未保存的进度会丢失。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("重载", (d, x) -> game.reload())
                        .show();
                    return true;
                // Item 5 exists only when the probe below returned true; this call repeats the
                // same check and clicks the button if it still passes.
                case 5: game.evaluateJavascript("(function(click){var b=document.querySelector('.button_menu');" +
                        "if(!document.getElementById('gp-reader-menu-style')||!b||!b.getClientRects().length||" +
                        "getComputedStyle(b).visibility==='hidden')return false;if(click)b.click();return true;})" +
                        "(true)", null); return true;
                default: return false;
            }
        });
        // Clearing toolsMenu on dismiss lets the next openTools build a fresh menu.
        menu.setOnDismissListener(v -> { toolsMenu = null; immersive(); });
        // The same function as item 5 but called with false, so it only reports whether the
        // injected style exists and the button has a visible box.
        String probe = "(function(click){var b=document.querySelector('.button_menu');" +
            "if(!document.getElementById('gp-reader-menu-style')||!b||!b.getClientRects().length||" +
            "getComputedStyle(b).visibility==='hidden')return false;if(click)b.click();return true;})" +
            "(false)";
        game.evaluateJavascript(probe, value -> {
            // The callback arrives later; if the menu was dismissed or replaced, the activity is
            // ending, or fullscreen started in the meantime, the menu is dropped without being
            // shown.
            if (toolsMenu != menu || isFinishing() || destroyed || fullscreen != null) return;
            // evaluateJavascript reports a JSON-encoded result, so the boolean arrives as the text
            // true.
            if ("true".equals(value)) menu.getMenu().add(0, 5, 0, "游戏原菜单");
            menu.show();
        });
    }

    /**
     * The field is cleared before dismiss, so the dismiss listener and any re-entry see no open
     * menu.
     */
    private void dismissTools() {
        if (toolsMenu != null) {
            PopupMenu visible = toolsMenu;
            toolsMenu = null;
            visible.dismiss();
        }
    }

    /**
     * Back never leaves the activity: it closes fullscreen first, then an open menu, and otherwise
     * opens the tools menu.
     */
    @Override
    public void onBackPressed() {
        if (fullscreen != null) closeFullscreen();
        else if (toolsMenu != null) dismissTools();
        else openTools();
    }

    /**
     * Undoes onShowCustomView and informs the WebView; with nothing fullscreen it does nothing.
     */
    private void closeFullscreen() {
        if (fullscreen == null) return;
        root.removeView(fullscreen);
        fullscreen = null;
        game.setVisibility(View.VISIBLE);
        controls.setVisibility(View.VISIBLE);
        // Both fields are cleared before the callback runs, so if it leads back to
        // onHideCustomView, closeFullscreen returns at its first check.
        android.webkit.WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        if (callback != null) callback.onCustomViewHidden();
        immersive();
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode; it is reapplied after focus,
     * resume, menu and fullscreen changes because the system can reveal the bars.
     */
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    protected void onPause() {
        // Popups are dismissed before pausing, so none stays attached while the activity is in the
        // background.
        dismissTools();
        if (game != null) game.onPause();
        log("runtime paused");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (game != null) game.onResume();
        log("runtime resumed");
        immersive();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) immersive();
    }

    @Override
    protected void onDestroy() {
        // Set first so io tasks and pending callbacks that check it stop before touching the
        // WebView.
        destroyed = true;
        if (game != null) {
            game.stopLoading();
            game.destroy();
            game = null;
        }
        // shutdown still lets already queued tasks run; those tasks check destroyed before
        // updating the UI.
        io.shutdown();
        super.onDestroy();
    }

    /**
     * Accepts only https on the asset host with the default or 443 port, no user info, and a path
     * under /game/; both navigation and intercept rely on it.
     */
    static boolean isGameUri(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) &&
            "appassets.androidplatform.net".equalsIgnoreCase(uri.getHost()) &&
            (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null &&
            uri.getPath() != null && uri.getPath().startsWith("/game/");
    }

    /**
     * Serves the game from assets. It rejects foreign URLs and methods, normalises the path, picks
     * translated bytes or the asset, applies any Range header and builds the response with fixed
     * policy headers. Any IOException becomes a 404.
     */
    private WebResourceResponse intercept(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!isGameUri(uri)) return error(403, "Forbidden", null);
        if (!"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod())) {
            return error(405, "Method Not Allowed", null);
        }
        // Drops the leading slash, so /game/a.js becomes the asset path game/a.js.
        String path = uri.getPath().substring(1);
        // Backslashes and NUL characters are refused outright rather than passed to the asset
        // manager.
        if (path.indexOf('\\') >= 0 || path.indexOf('\0') >= 0) return error(403, "Forbidden", null);
        // The -1 limit keeps empty trailing segments; any . or .. segment is refused, so a request
        // cannot climb out of game/.
        for (String part : path.split("/", -1)) {
            if (part.equals(".") || part.equals("..")) return error(403, "Forbidden", null);
        }
        // Directory URLs serve their index, so game/ becomes game/index.html.
        if (path.endsWith("/")) path += "index.html";

        InputStream body = null;
        try {
            // When the catalog supplies bytes for this path, they replace the asset, and their
            // length drives Content-Length and the range checks.
            byte[] translated = translations == null ? null : translations.resource(path);
            long length = translated == null ? assetLength(path) : translated.length;
            String range = null;
            // Header names are matched case-insensitively; if several match, the last one wins.
            for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
                if (entry.getKey().equalsIgnoreCase("Range")) range = entry.getValue();
            }
            // Returns {offset, count}: without a Range header that is {0, length}, and a malformed
            // or unsatisfiable range gives 416 with the total size.
            long[] bounds = Range.parse(range, length);
            if (bounds == null) {
                return error(416, "Range Not Satisfiable", "bytes */" + length);
            }
            // Any Range header that parsed gets a 206, even one that covers the whole file.
            boolean partial = range != null;
            long offset = bounds[0];
            long count = bounds[1];
            Map<String, String> headers = headers();
            headers.put("Accept-Ranges", "bytes");
            headers.put("Content-Length", Long.toString(count));
            if (partial) {
                headers.put("Content-Range",
                    "bytes " + offset + "-" + (offset + count - 1) + "/" + length);
            }
            // HEAD keeps the computed Content-Length and range headers but sends no bytes.
            if ("HEAD".equals(request.getMethod())) {
                body = new ByteArrayInputStream(new byte[0]);
            } else if (translated == null) {
                // Streaming mode avoids mapping the whole asset. The stream is skipped to the
                // range start and then capped at count bytes, so bytes=100-199 skips 100 bytes and
                // serves 100.
                body = getAssets().open(path, AssetManager.ACCESS_STREAMING);
                skipFully(body, offset);
                body = new LimitedInputStream(body, count);
            } else {
                body = new ByteArrayInputStream(translated);
                skipFully(body, offset);
                body = new LimitedInputStream(body, count);
            }
            // Text-like types get a UTF-8 charset; binary types get none.
            return new WebResourceResponse(mime(path), isText(path) ? "UTF-8" : null,
                partial ? 206 : 200, partial ? "Partial Content" : "OK", headers, body);
        } catch (IOException ignored) {
            // Closes a partly opened stream, since it is never handed to the WebView on this path.
            try {
                if (body != null) body.close();
            } catch (IOException closeIgnored) {
            }
            log("asset unavailable");
            return error(404, "Not Found", null);
        }
    }

    /**
     * Returns the byte length of an asset and caches it in lengths. The fast path uses the file
     * descriptor, which works only for uncompressed assets; otherwise the whole asset is streamed
     * and its bytes counted.
     */
    private long assetLength(String path) throws IOException {
        // Even get is synchronized, because an access-ordered LinkedHashMap reorders itself on
        // reads and intercept runs on several WebView threads.
        synchronized (lengths) {
            Long cached = lengths.get(path);
            if (cached != null) return cached;
        }
        // Two threads that both miss the cache may measure the same asset; they store the same
        // value.
        long length = -1;
        // openFd throws for compressed assets; that failure is swallowed and the counting fallback
        // below takes over. A missing asset makes the fallback throw, which intercept turns into a
        // 404.
        try (android.content.res.AssetFileDescriptor descriptor = getAssets().openFd(path)) {
            length = descriptor.getLength();
            if (length >= 0) {
                synchronized (lengths) {
                    lengths.put(path, length);
                }
                return length;
            }
        } catch (IOException ignored) {
        }
        length = 0;
        try (InputStream input = getAssets().open(path, AssetManager.ACCESS_STREAMING)) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) length += count;
        }
        synchronized (lengths) {
            lengths.put(path, length);
        }
        return length;
    }

    /**
     * Skips exactly the given number of bytes or throws. skip may return 0 without reaching the
     * end, so one byte is read to tell a stall from end of stream; a stream shorter than the
     * offset raises IOException, which becomes a 404.
     */
    static void skipFully(InputStream input, long bytes) throws IOException {
        for (long remaining = bytes; remaining > 0;) {
            long skipped = input.skip(remaining);
            if (skipped > 0) {
                remaining -= skipped;
                continue;
            }
            if (input.read() == -1) throw new IOException("short asset");
            --remaining;
        }
    }

    /**
     * Parses a single "bytes=" range against a known length into {start, count}, returning null
     * for anything it cannot satisfy.
     */
    static final class Range {
        static long[] parse(String value, long length) {
            // A negative length means an unknown size and is refused; with no header the whole
            // body is returned.
            if (length < 0) return null;
            if (value == null) return new long[] {0, length};
            // Multiple ranges (any comma) are refused, as is any range on an empty body.
            if (!value.startsWith("bytes=") || value.indexOf(',') >= 0 || length == 0) return null;
            String spec = value.substring(6).trim();
            int split = spec.indexOf('-');
            // Exactly one dash is required, so forms like bytes=1-2-3 are rejected.
            if (split < 0 || split != spec.lastIndexOf('-')) return null;
            try {
                String start = spec.substring(0, split);
                String end = spec.substring(split + 1);
                // Only digit strings pass; a number too large for a long still throws
                // NumberFormatException and yields null.
                if ((!start.isEmpty() && !start.matches("[0-9]+")) ||
                        (!end.isEmpty() && !end.matches("[0-9]+"))) return null;
                long a, b;
                // Suffix form: bytes=-300 on a 1000-byte body gives start 700, end 999 and count
                // 300; a suffix longer than the body starts at 0.
                if (start.isEmpty()) {
                    long suffix = Long.parseLong(end);
                    if (suffix <= 0) return null;
                    a = Math.max(0, length - suffix);
                    b = length - 1;
                } else {
                    // Start form: bytes=100- on 1000 bytes covers 100 to 999, and an end past the
                    // body is clamped, so bytes=900-5000 covers 900 to 999. A start at or beyond
                    // length, or an end before the start, is refused.
                    a = Long.parseLong(start);
                    if (a >= length) return null;
                    b = end.isEmpty() ? length - 1 : Math.min(Long.parseLong(end), length - 1);
                    if (b < a) return null;
                }
                // The end is inclusive, hence the +1 in the count.
                return new long[] {a, b - a + 1};
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }

    /**
     * Wraps a stream so that no more than remaining bytes can be read or skipped; used to end a
     * response at the range boundary.
     */
    static final class LimitedInputStream extends FilterInputStream {
        private long remaining;

        LimitedInputStream(InputStream input, long remaining) {
            super(input);
            this.remaining = remaining;
        }

        @Override
        public int read() throws IOException {
            if (remaining == 0) return -1;
            int value = in.read();
            if (value >= 0) --remaining;
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // A zero-length read returns 0 even at the limit, as the InputStream contract
            // requires.
            if (length == 0) return 0;
            if (remaining == 0) return -1;
            // The requested length is shrunk to what is left, so the int cast never exceeds
            // length.
            int count = in.read(buffer, offset, (int)Math.min(length, remaining));
            if (count > 0) remaining -= count;
            return count;
        }

        @Override
        public long skip(long bytes) throws IOException {
            // Negative skip counts are treated as 0, and skipping stops at the limit.
            long skipped = in.skip(Math.min(Math.max(0, bytes), remaining));
            remaining -= skipped;
            return skipped;
        }

        @Override
        public int available() throws IOException {
            // Reports no more than the remaining allowance.
            return (int)Math.min(in.available(), remaining);
        }
    }

    /**
     * Fresh headers for every response: no MIME sniffing, revalidation on every load, and a policy
     * that limits connections to the same origin, blocks plugins and form submission, and allows
     * frames only from self or blob URLs.
     */
    private static Map<String, String> headers() {
        Map<String, String> h = new HashMap<>();
        h.put("X-Content-Type-Options", "nosniff");
        h.put("Cache-Control", "no-cache");
        h.put("Content-Security-Policy", "default-src 'self' data: blob: 'unsafe-inline' 'unsafe-eval'; " +
            "connect-src 'self'; object-src 'none'; frame-src 'self' blob:; " +
            "base-uri 'self'; form-action 'none'");
        return h;
    }

    /**
     * A plain-text error whose body is the reason phrase; contentRange is passed only for 416.
     */
    private static WebResourceResponse error(int status, String reason, String contentRange) {
        Map<String, String> headers = headers();
        if (contentRange != null) headers.put("Content-Range", contentRange);
        return new WebResourceResponse("text/plain", "UTF-8", status, reason, headers,
            new ByteArrayInputStream(reason.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Maps the file extension to a MIME type. A path without a dot uses the whole path as its
     * extension and so falls to application/octet-stream, as does any unknown extension.
     */
    static String mime(String path) {
        String lower = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (lower) {
            case "html": case "htm": return "text/html";
            case "js": case "mjs": return "application/javascript";
            case "css": return "text/css";
            case "json": case "map": return "application/json";
            case "txt": case "ks": case "tjs": return "text/plain";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "ico": return "image/x-icon";
            case "ogg": case "oga": return "audio/ogg";
            case "opus": return "audio/ogg";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "m4a": return "audio/mp4";
            case "aac": return "audio/aac";
            case "mp4": case "m4v": return "video/mp4";
            case "webm": return "video/webm";
            case "ogv": return "video/ogg";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            case "otf": return "font/otf";
            case "wasm": return "application/wasm";
            case "xml": return "application/xml";
            default: return "application/octet-stream";
        }
    }

    private static boolean isText(String path) {
        String type = mime(path);
        return type.startsWith("text/") || type.contains("javascript") || type.contains("json") || type.contains("xml");
    }

    /**
     * Snapshots every localStorage entry into a versioned JSON document and hands it to the export
     * flow.
     */
    private void backup() {
        if (game == null) return;
        // The script returns null if storage cannot be read; the origin field lets validateBackup
        // refuse saves made under another origin.
        String script = "(function(){try{var e=[];for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);e.push([k,localStorage.getItem(k)]);}return JSON.stringify({format:'ralbebex-localstorage',version:1,origin:location.origin,entries:e});}catch(e){return null;}})()";
        game.evaluateJavascript(script, raw -> {
            try {
                // The callback value is JSON-encoded, so the string result is decoded once; a null
                // result decodes to JSONObject.NULL and is rejected.
                Object v = new org.json.JSONTokener(raw).nextValue();
                if (!(v instanceof String)) throw new IOException("unavailable");
                byte[] bytes = ((String)v).getBytes(StandardCharsets.UTF_8);
                if (bytes.length > MAX_BACKUP) throw new IOException("too large");
                // The snapshot is checked with the same rules an import applies before it is
                // offered for export.
                validateBackup((String)v);
                chooseExport(bytes, "application/json", "ralbebex-save-" + stamp() + ".json");
            } catch (Exception ignored) {
                notice("无法备份存档（存储不可用或超过 8 MiB）。");
                log("backup failed");
            }
        });
    }

    /**
     * Cancellation probe passed to GameTranslations work; throwing aborts that work once the
     * activity is destroyed or the thread is interrupted.
     */
    private void checkTranslationWork() throws IOException {
        if (destroyed || Thread.currentThread().isInterrupted()) {
            throw new IOException("译文操作已取消");
        }
    }

    /**
     * Offers export of the catalog, import of a new one, or disabling it; import and disable ask
     * for confirmation first because success reloads the game.
     */
    private void showTranslationMenu() {
        GameTranslations current = translations;
        if (current == null || !current.available()) {
            notice("此 APK 未包含支持的静态译文目录。");
            return;
        }
        // translationBusy blocks a second operation while a picker or background update is still
        // pending.
        if (translationBusy) {
            notice("请先完成当前译文操作。");
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("Tyrano 静态译文")
            .setItems(new String[] {"导出原始译文 JSON", "导入译文 JSON", "停用外部译文"},
                (dialog, which) -> {
                    // Rechecked because the dialog can outlive the state it was opened in.
                    if (translationBusy || destroyed) return;
                    if (which == 0) {
                        chooseExport(current.catalog(), "application/json", "ralbebex-translation.json");
                        return;
                    }
                    new AlertDialog.Builder(this)
                        .setMessage("操作成功后重新载入游戏，未保存的进度会丢失。继续？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("继续", (confirmation, choice) -> {
                            // Set here, before the picker starts; onActivityResult and
                            // updateTranslation clear it.
                            if (translationBusy || destroyed) return;
                            translationBusy = true;
                            if (which == 1) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                                try {
                                    startActivityForResult(intent, IMPORT_TRANSLATION);
                                } catch (Exception ignored) {
                                    translationBusy = false;
                                    notice("没有可用的文件选择器。");
                                }
                            } else {
                                updateTranslation(null);
                            }
                        })
                        .show();
                })
            .show();
    }

    /**
     * Runs either a disable (null uri) or the install of a picked catalog on io, then, on the UI
     * thread, clears translationBusy and reloads on success. target is the catalog seen at call
     * time.
     */
    private void updateTranslation(Uri selected) {
        GameTranslations target = translations;
        io.execute(() -> {
            boolean success = false;
            try {
                checkTranslationWork();
                if (target == null || !target.available()) throw new IOException("译文目录不可用");
                if (selected == null) {
                    target.disable(this::checkTranslationWork);
                } else {
                    byte[] data;
                    try (InputStream input = getContentResolver().openInputStream(selected)) {
                        if (input == null) throw new IOException("无法读取译文");
                        data = GameTranslations.readCatalog(input, this::checkTranslationWork);
                    }
                    target.install(data, this::checkTranslationWork);
                }
                success = true;
                log(selected == null ? "translation disabled" : "translation imported");
            } catch (Exception ignored) {
                log("translation operation rejected");
            }
            // Copied to a final local so the UI runnable can capture it.
            final boolean finished = success;
            runOnUiThread(() -> {
                // Cleared before the destroyed check, so the flag is released in every outcome.
                translationBusy = false;
                if (destroyed) return;
                if (finished) {
                    notice("译文设置已保存，正在重新载入。");
                    game.reload();
                } else {
                    notice("译文操作失败。请检查项目来源、JSON 格式、占位符和可用空间。");
                }
            });
        });
    }

    /**
     * Opens the system document picker for a save file; the result arrives in onActivityResult
     * under IMPORT.
     */
    private void chooseImport() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*");
        try {
            startActivityForResult(intent, IMPORT);
        } catch (Exception ignored) {
            notice("没有可用的文件选择器。");
            log("document picker unavailable");
        }
    }

    /**
     * Holds the data in pendingExport and asks the user for a destination, with only one export
     * pending at a time; onActivityResult writes the data.
     */
    private void chooseExport(byte[] data, String type, String name) {
        if (pendingExport != null) {
            notice("请先完成当前导出。");
            return;
        }
        pendingExport = data;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(type)
            .putExtra(Intent.EXTRA_TITLE, name);
        try {
            startActivityForResult(intent, EXPORT);
        } catch (Exception ignored) {
            pendingExport = null;
            notice("没有可用的文件选择器。");
            log("document picker unavailable");
        }
    }

    /**
     * Dispatches picker results by request code. A translation import goes to updateTranslation,
     * an export writes pendingExport to the chosen document on io, and a save import is read and
     * validated before the user is asked to confirm restore.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == IMPORT_TRANSLATION) {
            // A result that arrives when no translation operation is pending is ignored.
            if (!translationBusy) return;
            if (result == RESULT_OK && data != null && data.getData() != null) {
                updateTranslation(data.getData());
            } else {
                translationBusy = false;
            }
        } else if (request == EXPORT) {
            // The pending export is cleared on any result, including cancel, so a new export can
            // start.
            byte[] pending = pendingExport;
            pendingExport = null;
            if (result == RESULT_OK && data != null && data.getData() != null && pending != null) {
                Uri uri = data.getData();
                io.execute(() -> {
                    // Mode "wt" truncates an existing document, so a shorter export leaves no tail
                    // of an older file.
                    try (java.io.OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                        if (out == null) throw new IOException("no stream");
                        out.write(pending);
                        out.flush();
                        runOnUiThread(() -> notice("已导出。"));
                        log("document exported");
                    } catch (Exception ignored) {
                        log("export failed");
                        runOnUiThread(() -> notice("导出失败，请检查目标文件。"));
                    }
                });
            }
        } else if (request == IMPORT && result == RESULT_OK &&
                data != null && data.getData() != null) {
            // The file is read on io, and reading stops with an error once the next chunk would
            // pass MAX_BACKUP.
            Uri uri = data.getData();
            io.execute(() -> {
                try {
                    byte[] bytes;
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        if (input == null) throw new IOException("no stream");
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            if (output.size() + count > MAX_BACKUP) throw new IOException("too large");
                            output.write(buffer, 0, count);
                        }
                        bytes = output.toByteArray();
                    }
                    // Strict UTF-8 decoding and validation both run before any dialog, so only a
                    // well-formed save reaches restore.
                    String json = decodeBackup(bytes);
                    JSONArray parsed = validateBackup(json);
                    // The validated array is re-serialised, so restore receives only the entries
                    // array, never the surrounding document.
                    String clean = parsed.toString();
                    int keys = parsed.length();
                    runOnUiThread(() -> {
                        if (destroyed) return;
                        new AlertDialog.Builder(this)
                            .setTitle("替换当前存档？")
                            .setMessage("此文件包含 " + keys + " 项本地存储。导入会替换当前游戏的全部 localStorage 并重新载入。建议先备份现有存档。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("替换并重载", (dialog, button) -> restore(clean))
                            .show();
                    });
                } catch (Exception ignored) {
                    log("import rejected");
                    runOnUiThread(() -> notice("无效的 VN Forge 存档文件，或文件超过 8 MiB。"));
                }
            });
        }
    }

    /**
     * Decodes strictly: malformed or unmappable bytes throw CharacterCodingException, an
     * IOException, instead of being replaced.
     */
    static String decodeBackup(byte[] input) throws IOException {
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(input))
            .toString();
    }

    /**
     * Accepts only format ralbebex-localstorage, version 1 and the ORIGIN origin, with at most
     * 10000 entries. Each entry must be a two-element array of string key and string value, with
     * no key repeated. Missing or mistyped fields throw from the getters.
     */
    static JSONArray validateBackup(String source) throws Exception {
        JSONObject root = new JSONObject(source);
        if (!"ralbebex-localstorage".equals(root.getString("format")) ||
                root.getInt("version") != 1 || !ORIGIN.equals(root.getString("origin"))) {
            throw new IOException("wrong format");
        }
        JSONArray entries = root.getJSONArray("entries");
        if (entries.length() > 10000) throw new IOException("too many keys");
        HashSet<String> keys = new HashSet<>();
        for (int i = 0; i < entries.length(); ++i) {
            JSONArray item = entries.getJSONArray(i);
            // HashSet.add returns false for a key already seen, so one duplicate key rejects the
            // whole file.
            if (item.length() != 2 || !(item.get(0) instanceof String) ||
                    !(item.get(1) instanceof String) || !keys.add(item.getString(0))) {
                throw new IOException("bad entry");
            }
        }
        return entries;
    }

    /**
     * Replaces all of localStorage with the validated entries in one script, and reloads on
     * success.
     */
    private void restore(String entries) {
        if (game == null) return;
        // The array is embedded as a quoted JS string and parsed in the page. The current entries
        // are copied first; if any setItem fails, for example on quota, storage is cleared and the
        // old entries are written back, so a failed import leaves the previous saves in place.
        String script = "(function(){var old=[];try{var e=JSON.parse(" + JSONObject.quote(entries) +
            ");for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);" +
            "old.push([k,localStorage.getItem(k)]);}" +
            "localStorage.clear();try{for(var j=0;j<e.length;j++){" +
            "localStorage.setItem(e[j][0],e[j][1]);}}catch(x){localStorage.clear();" +
            "for(var z=0;z<old.length;z++){localStorage.setItem(old[z][0],old[z][1]);}" +
            "return 'failed';}return 'ok';}catch(x){return 'failed';}})()";
        game.evaluateJavascript(script, value -> {
            // The result arrives JSON-encoded, so success is the quoted text "ok".
            if ("\"ok\"".equals(value)) {
                log("save imported");
                notice("存档已导入。");
                game.reload();
            } else {
                log("save restore failed");
                notice("导入失败：浏览器存储不可用或空间不足。");
            }
        });
    }

    /**
     * Adds a timestamped line and drops the oldest lines beyond 400. It is synchronized because
     * the io thread logs too, and a new SimpleDateFormat each call avoids sharing that class
     * across threads.
     */
    private synchronized void log(String event) {
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date());
        events.addLast(time + " " + event);
        while (events.size() > 400) events.removeFirst();
    }

    /**
     * Synchronized so the iteration over events cannot overlap a log call from io. Only event
     * lines are written, and chooseExport may refuse if another export is pending.
     */
    private synchronized void exportLogs() {
        StringBuilder text = new StringBuilder()
            .append("VN Forge offline runtime diagnostics\n")
            .append("Console text, URLs, and save content are intentionally omitted.\n");
        for (String event : events) text.append(event).append('\n');
        chooseExport(text.toString().getBytes(StandardCharsets.UTF_8),
            "text/plain", "ralbebex-log-" + stamp() + ".txt");
    }

    /**
     * Local-time stamp in yyyyMMdd-HHmmss form for export file names.
     */
    private static String stamp() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
    }

    /**
     * Toasts are skipped after destruction, since io callbacks may still arrive.
     */
    private void notice(String text) {
        if (!destroyed) Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
