/*
 * Hosts a launcher panel over the inherited Winlator main activity and drives a game from first
 * start to a running container. onCreate checks storage and preserves unpublished containers under
 * a PreparationLock, then continueLaunch waits until the activity is resumed and focused before
 * offering a start button, a companion-file picker or preparing at once. prepare runs on a worker
 * thread under the same lock: it deploys game files, finds or creates a container through
 * reflection, writes a desktop shortcut and stores a deferred launch that continueLaunch runs
 * later. The cancelled flag and activeInput are shared between the UI thread and the worker, and
 * cancellation closes the active stream.
 */
package org.ralbebex.compat;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.winlator.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameActivity extends MainActivity {
    private static final int IMAGEFS_VERSION = 11;
    /**
     * Request code passed to startActivityForResult for the document picker; onActivityResult
     * ignores results carrying any other code.
     */
    private static final int SELECT_RESOURCES = 4173;
    private static final String CONTAINER_ID = "ralbebex_container_id";

    /**
     * Set by the UI thread on cancel or destroy and polled by the worker through checkCancelled
     * and progress; prepare clears it before each new attempt.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Stream the worker is currently extracting from, published so cancelPreparation and onDestroy
     * can close it from another thread; it is null whenever no extraction is running.
     */
    private volatile InputStream activeInput;
    /**
     * Failure from the locked startup checks in onCreate; while it is set, continueLaunch does
     * nothing and the launch button recreates the activity.
     */
    private Exception initializationFailure;
    private Button launch;
    private TextView status;
    /**
     * True from the start of a worker attempt until success or showFailure; it switches the launch
     * button to cancelling and blocks the settings button.
     */
    private boolean preparing;
    private boolean selectingResources;
    private Uri resourceUri;
    private long lastProgress;
    /**
     * Ensures the startup decision (companion choice, manual start or automatic prepare) is made
     * once, even though continueLaunch runs on every resume and focus gain.
     */
    private boolean startupHandled;
    private boolean resumed;
    /**
     * Launch step built by the worker after preparation; continueLaunch runs it once and clears
     * it, and onDestroy drops it.
     */
    private Runnable preparedLaunch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Holds the preparation lock so these checks do not overlap a worker still preparing. Any
        // failure is kept, not thrown, so the panel below can still be built and show the error.
        try (PreparationLock ignored = PreparationLock.acquire(getFilesDir())) {
            preserveUnpublishedContainers();
            checkFirstImageSpace();
        } catch (IOException | JSONException | RuntimeException exception) {
            initializationFailure = exception;
        }
        // Replaces the launch intent before the superclass sees it; the extra is true only when
        // the startup checks failed. The superclass receives a null bundle instead of the saved
        // state.
        setIntent(new Intent(Intent.ACTION_MAIN).putExtra("edit_input_controls", initializationFailure != null));
        super.onCreate(null);

        // Hide the inherited views and show the launcher panel on top of them.
        FrameLayout content = findViewById(android.R.id.content);
        // Inherited views stay in the layout but are made invisible, so the panel added at the end
        // covers the whole content area.
        for (int i = 0; i < content.getChildCount(); i++) content.getChildAt(i).setVisibility(View.INVISIBLE);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        float scale = getResources().getDisplayMetrics().density;
        int pad = (int) (20 * scale);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackgroundColor(0xFFF5F6F7);

        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xFF24282B);
        title.setText(getApplicationInfo().loadLabel(getPackageManager()));
        panel.addView(title);

        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setTextColor(0xFF515960);
        status.setTextSize(16);
        status.setPadding(0, pad / 2, 0, pad);
        status.setText("正在初始化游戏兼容环境…");
        // Long-pressing the status text opens the diagnostics report, as long-pressing the launch
        // button does.
        status.setOnLongClickListener(v -> { showDiagnostics(); return true; });
        panel.addView(status);

        launch = new Button(this);
        GradientDrawable button = new GradientDrawable();
        button.setCornerRadius(26 * scale);
        button.setColor(0xFFB3401C);
        launch.setAllCaps(false);
        launch.setTextColor(0xFFFFFFFF);
        launch.setPadding(pad, 0, pad, 0);
        launch.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), button, null));
        launch.setVisibility(View.GONE);
        launch.setOnLongClickListener(v -> { showDiagnostics(); return true; });
        // One button serves three states: after an init failure it recreates the activity, during
        // preparation it cancels, and otherwise it starts preparation, which may first open the
        // resource picker.
        launch.setOnClickListener(v -> {
            if (initializationFailure != null) recreate();
            else if (preparing) cancelPreparation();
            else prepare();
        });
        panel.addView(launch);

        Button settingsButton = new Button(this);
        settingsButton.setAllCaps(false);
        boolean zh = Locale.getDefault().getLanguage().equals("zh");
        settingsButton.setText(zh ? "运行设置" : "Runtime settings");
        GradientDrawable secondary = new GradientDrawable();
        secondary.setCornerRadius(26 * scale);
        secondary.setColor(0xFFE7EBEE);
        settingsButton.setTextColor(0xFF24282B);
        settingsButton.setPadding(pad, 0, pad, 0);
        settingsButton.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000), secondary, null));
        // Settings are ignored while a worker is preparing, so the values the worker reads do not
        // change during an attempt.
        settingsButton.setOnClickListener(v -> { if (!preparing) RuntimeSettings.show(this); });
        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(48 * scale));
        settingsParams.topMargin = pad / 2;
        panel.addView(settingsButton, settingsParams);
        content.addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Log.i("RalbeBexCompat", "launcher-ready runtime=winlator-9.0 package=" + getPackageName());
        if (initializationFailure != null) showFailure(initializationFailure);
    }

    @Override public boolean onNavigationItemSelected(MenuItem item) { return true; }

    /**
     * Reads the container id last saved after a successful preparation (-1 if none) and lets
     * ContainerPreparation keep other containers under that id; only a positive count is logged.
     */
    private void preserveUnpublishedContainers() throws IOException {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int publishedId = preferences.getInt(CONTAINER_ID, -1);
        int preserved = ContainerPreparation.preserveUnpublished(getFilesDir(), publishedId);
        if (preserved > 0) Log.i("RalbeBexCompat", "unpublished-containers-preserved=" + preserved);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Resume is one of the two triggers for continueLaunch; the other is gaining window focus,
        // because both conditions must hold before anything starts.
        continueLaunch();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) continueLaunch();
    }

    @Override public void onBackPressed() { finish(); }

    /**
     * The image counts as ready only when the marker's first line parses to a version of at least
     * IMAGEFS_VERSION. A missing file, an empty file (readLine gives null, so parseInt throws) or
     * text that is not a number all give false.
     */
    private boolean imageReady() {
        File marker = new File(getFilesDir(), "imagefs/.winlator/.img_version");
        if (!marker.isFile()) return false;
        try (BufferedReader reader = new BufferedReader(new FileReader(marker))) {
            return Integer.parseInt(reader.readLine()) >= IMAGEFS_VERSION;
        } catch (IOException | NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Runs only before the image directory exists. Space for the game resources is added only when
     * no deployment marker exists yet, so a reinstall with deployed files checks the image alone.
     */
    private void checkFirstImageSpace() throws IOException, JSONException {
        if (new File(getFilesDir(), "imagefs").exists()) return;
        JSONObject config = new JSONObject(readAsset("ralbebex/config.json"));
        long resources = config.has("resource_bytes") ? config.getLong("resource_bytes") : 0L;
        boolean deployed = new File(getFilesDir(), "ralbebex-game/.ralbebex-deployment").isFile();
        StoragePreflight.requireFreshImage(getFilesDir().getUsableSpace(), deployed ? 0L : resources);
    }

    /**
     * Runs on every resume and focus gain, so every guard must let repeated calls through
     * harmlessly. A pending preparedLaunch takes priority over the startup decision and is cleared
     * before it runs, so it starts once.
     */
    private void continueLaunch() {
        if (launch == null || initializationFailure != null || !resumed) return;
        if (!hasWindowFocus() || isFinishing() || isDestroyed()) return;
        if (preparedLaunch != null) {
            Runnable task = preparedLaunch;
            preparedLaunch = null;
            task.run();
            return;
        }
        if (startupHandled) return;
        // startupHandled stays false here, so a later resume or focus gain checks the image again.
        if (!imageReady()) {
            status.setText("正在初始化游戏兼容环境。若安装失败，请重新打开游戏。");
            return;
        }
        startupHandled = true;
        try {
            JSONObject config = new JSONObject(readAsset("ralbebex/config.json"));
            // Exactly one of three paths is taken: ask for the companion file, wait for a manual
            // start, or prepare at once.
            if (needsCompanion(config)) showCompanionChoice();
            else if (RuntimeSettings.manualStart(this)) {
                boolean english = !Locale.getDefault().getLanguage().equals("zh");
                status.setText(english ? "Ready" : "准备就绪");
                launch.setText(english ? "Start game" : "启动游戏");
                launch.setEnabled(true);
                launch.setVisibility(View.VISIBLE);
            } else prepare();
        } catch (Exception exception) {
            showFailure(exception);
        }
    }

    /**
     * A picker is needed only in external mode when no file has been chosen in this attempt and no
     * game directory exists; an existing directory means the files were deployed earlier.
     */
    private boolean needsCompanion(JSONObject config) {
        return "external".equals(config.optString("resource_mode")) && resourceUri == null
                && !new File(getFilesDir(), "ralbebex-game").exists();
    }

    private void showCompanionChoice() {
        status.setText("首次运行需要部署此游戏的配套资源");
        launch.setText("选择配套资源文件");
        launch.setEnabled(true);
        launch.setVisibility(View.VISIBLE);
    }

    /**
     * The guards keep a second attempt from starting while one is running, the picker is open, a
     * launch is pending or the image is not ready.
     */
    private void prepare() {
        if (preparing || selectingResources || preparedLaunch != null || !imageReady()) return;
        try {
            JSONObject config = new JSONObject(readAsset("ralbebex/config.json"));
            if (needsCompanion(config)) {
                Intent requested = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                selectingResources = true;
                launch.setEnabled(false);
                launch.setText("请选择此游戏的配套资源文件");
                // If the picker cannot start, the flag is reset so prepare can run again, and the
                // rethrown exception reaches the catch below, which shows the failure.
                try {
                    startActivityForResult(requested, SELECT_RESOURCES);
                } catch (RuntimeException exception) {
                    selectingResources = false;
                    throw exception;
                }
                return;
            }
        } catch (Exception exception) {
            showFailure(exception);
            return;
        }
        // Clearing the flag and the throttle timestamp makes each attempt start fresh; a cancel
        // from the previous attempt would otherwise stop this one at once.
        cancelled.set(false);
        lastProgress = 0L;
        preparing = true;
        status.setText("正在准备游戏文件…");
        launch.setEnabled(true);
        launch.setText("取消准备");
        launch.setVisibility(View.VISIBLE);
        // Random id that groups all diagnostics entries of this attempt and is passed to the
        // display activity.
        final String attemptId = UUID.randomUUID().toString();
        new Thread(() -> {
            // The worker holds the lock for the whole preparation, and deploy uses it to claim the
            // staging directory.
            try (PreparationLock lock = PreparationLock.acquire(getFilesDir())) {
                checkCancelled();
                LaunchDiagnostics.record(this, attemptId, "准备游戏资源", null, true);
                JSONObject config = new JSONObject(readAsset("ralbebex/config.json"));
                String renderer = DeviceGraphics.renderer();
                GraphicsProfile graphics = GraphicsProfile.select(config.getString("graphics_driver"),
                        renderer, DeviceGraphics.vulkan11(this));
                String performance = RuntimeSettings.mode(this);
                boolean hud = RuntimeSettings.hud(this);
                String dxvkVersion = RuntimeSettings.dxvkVersion(this);
                LaunchDiagnostics.graphics(this, attemptId, renderer, graphics, dxvkVersion);
                JSONObject manifest = new JSONObject(readAsset("ralbebex/files.json"));
                // Returns the deployed game directory, copying resources only on first deployment;
                // later runs return the existing directory after checking its deployment id.
                File gameDirectory = deploy(config, manifest, lock);
                String executable = config.getString("executable");
                String workload = GameWorkload.detect(gameDirectory, executable);
                String launchEntry = GameWorkload.launchEntry(gameDirectory, executable, workload);
                RuntimeProfile runtime = RuntimeProfile.select(performance, config.getString("screen_size"),
                        hud, workload);
                LaunchDiagnostics.tuning(this, attemptId, runtime, !executable.equals(launchEntry));
                LaunchDiagnostics.record(this, attemptId, "资源准备完成", null, false);
                checkCancelled();
                // Runs again under the worker's lock right before containers are read, so a
                // container left behind by an earlier interrupted attempt is kept apart before
                // lookup.
                preserveUnpublishedContainers();
                Class<?> managerClass = Class.forName("com.winlator.container.ContainerManager");
                Object manager = managerClass.getConstructor(Context.class).newInstance(this);
                // Returns the saved container, one legacy container matching by name and drive, or
                // null; ambiguous or missing saved containers throw instead.
                Object container = findContainer(manager, gameDirectory);
                if (container == null) {
                    checkCancelled();
                    JSONObject data = new JSONObject();
                    data.put("name", "RalbeBex");
                    data.put("screenSize", runtime.screen);
                    data.put("graphicsDriver", graphics.driver);
                    if ("turnip".equals(graphics.driver)) {
                        data.put("graphicsDriverConfig", "version=" + graphics.turnipVersion);
                    }
                    data.put("dxwrapper", graphics.wrapper);
                    if ("dxvk".equals(graphics.wrapper)) {
                        data.put("dxwrapperConfig", graphics.dxvkConfig(dxvkVersion));
                    }
                    // The game directory is mounted as drive D by canonical path, the same string
                    // findContainer compares against later.
                    data.put("drives", "D:" + gameDirectory.getCanonicalPath());
                    data.put("showFPS", false);
                    // createContainer is looked up as a declared method and made accessible,
                    // because its visibility cannot be relied on from this package.
                    Method method = managerClass.getDeclaredMethod("createContainer", JSONObject.class);
                    method.setAccessible(true);
                    container = method.invoke(manager, data);
                    if (container == null) throw new IOException("兼容容器创建失败，请检查初始化和手机剩余空间。");
                }
                // The turnip environment is rewritten and saved only when the merged string
                // differs, so unchanged containers are not rewritten on every launch.
                if ("turnip".equals(graphics.driver)) {
                    String current = (String) container.getClass().getMethod("getEnvVars").invoke(container);
                    String updated = DriverDefaults.environment(current, RuntimeSettings.forceSysmem(this));
                    if (!updated.equals(current)) {
                        container.getClass().getMethod("setEnvVars", String.class).invoke(container, updated);
                        container.getClass().getMethod("saveData").invoke(container);
                    }
                }
                if ("dxvk".equals(graphics.wrapper) && "1.10.3".equals(dxvkVersion)) {
                    String archiveSha = new JSONObject(readAsset("ralbebex/dxvk-sofix.json"))
                            .getString("archive_sha256");
                    DxvkRuntimeRevision.synchronize(container, graphics.wrapper, dxvkVersion, archiveSha);
                }
                // The id is read from a public field; verifyPublished checks it before the id is
                // stored as the published container.
                int containerId = container.getClass().getField("id").getInt(container);
                ContainerPreparation.verifyPublished(getFilesDir(), containerId);
                if ("unreal".equals(workload)) {
                    try {
                        // The Unreal adjustment is optional: its I/O failure is logged and the
                        // launch continues.
                        UnrealCompatibility.prepare(new File(getFilesDir(), "imagefs/home/xuser-" + containerId),
                                gameDirectory, launchEntry, true);
                    } catch (IOException exception) {
                        Log.w("GamePacker", "Unreal AA workaround not applied", exception);
                    }
                }
                LaunchDiagnostics.record(this, attemptId, "兼容容器已就绪", null, false);
                // commit writes synchronously and reports success, so a failed save stops the
                // launch before anything depends on the new id.
                if (!getPreferences(MODE_PRIVATE).edit().putInt(CONTAINER_ID, containerId).commit()) {
                    throw new IOException("未能保存游戏容器配置。");
                }
                // safeChild rejects a launch entry that would escape the game directory, and the
                // isFile check stops the launch if the executable is missing.
                File gameExecutable = safeChild(gameDirectory, launchEntry);
                if (!gameExecutable.isFile()) throw new IOException("游戏 EXE 缺失，原有目录已保留。");
                File shortcut = new File(getFilesDir(), "ralbebex-game.desktop");
                boolean traced = config.optBoolean("guest_startup_diagnostics");
                String envVars = (String) container.getClass().getMethod("getEnvVars").invoke(container);
                boolean vsyncOff = RuntimeSettings.vsyncOff(this) && "dxvk".equals(graphics.wrapper);
                boolean uncapped = RuntimeSettings.uncap(this) && "dxvk".equals(graphics.wrapper);
                // Builds the presentation plan from the runtime environment and the container's
                // current variables; vsync and uncapped options only count when the wrapper is
                // dxvk.
                GuestPresentationPolicy.Plan plan = LaunchProfile.presentation(
                        runtime.environment("dxvk".equals(graphics.wrapper), traced, envVars, dxvkVersion),
                        envVars, dxvkVersion, vsyncOff, uncapped);
                RuntimeSettings.recordPresentation(this, vsyncOff, uncapped, plan.applied, plan.reason);
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(shortcut), StandardCharsets.UTF_8)) {
                    writer.write(LaunchProfile.desktop(launchEntry, graphics.driver,
                            config.getString("screen_size"), traced, performance, hud, dxvkVersion,
                            graphics.turnipVersion, workload, envVars, vsyncOff, uncapped));
                }
                Intent display = new Intent();
                display.setClass(this, GameDisplayActivity.class);
                // The container id must be put on the intent before configureDialogue, which reads
                // it back to look for a font receipt.
                display.putExtra("container_id", containerId);
                display.putExtra("org.ralbebex.compat.CAMERA_PLAYER",
                        "unreal".equals(workload) || "unity-aot".equals(workload) || "unity-mono".equals(workload));
                // Dialogue configuration is optional; any I/O or runtime failure is logged and the
                // launch goes on without those extras.
                try {
                    configureDialogue(display, getFilesDir(), gameDirectory, gameExecutable, workload, manifest);
                } catch (IOException | RuntimeException exception) {
                    Log.w("GamePacker", "Cannot inspect optional Unity translation", exception);
                }
                display.putExtra("shortcut_path", shortcut.getAbsolutePath());
                display.putExtra("org.ralbebex.compat.LAUNCH_ATTEMPT", attemptId);
                if (traced) {
                    display.putExtra("org.ralbebex.compat.TRACED_EXECUTABLE", gameExecutable.getName());
                }
                LaunchDiagnostics.record(this, attemptId, "快捷方式已准备", null, false);
                runOnUiThread(() -> {
                    // Cancellation may arrive after the worker's last check, so the UI thread
                    // checks once more before turning the attempt into a pending launch.
                    if (cancelled.get()) {
                        InterruptedIOException aborted = new InterruptedIOException("准备已取消");
                        LaunchDiagnostics.record(this, attemptId, "准备已取消", aborted, false);
                        showFailure(aborted);
                        return;
                    }
                    preparing = false;
                    launch.setVisibility(View.GONE);
                    status.setText("正在启动游戏…");
                    if (!isFinishing() && !isDestroyed()) {
                        // Started once the activity is resumed and focused.
                        preparedLaunch = () -> {
                            try {
                                LaunchDiagnostics.record(this, attemptId, "请求启动兼容环境", null, false);
                                startActivity(display);
                                finish();
                            } catch (RuntimeException exception) {
                                LaunchDiagnostics.record(this, attemptId, "启动请求失败", exception, false);
                                showFailure(exception);
                            }
                        };
                        // Runs the pending launch now if the activity is already resumed and
                        // focused; otherwise the next resume or focus gain runs it.
                        continueLaunch();
                    } else {
                        LaunchDiagnostics.record(this, attemptId, "页面已关闭，未请求启动", null, false);
                    }
                });
            } catch (Exception exception) {
                LaunchDiagnostics.record(this, attemptId, "准备失败", exception, false);
                Log.e("RalbeBexCompat", "launch-failed", exception);
                runOnUiThread(() -> showFailure(exception));
            }
        }, "RalbeBex-game-prepare").start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SELECT_RESOURCES) return;
        selectingResources = false;
        // Only content URIs are accepted; a result with another scheme shows a failure, and a
        // cancelled picker returns to the companion choice.
        if (resultCode == RESULT_OK && data != null) {
            Uri selected = data.getData();
            if (selected != null && ContentResolver.SCHEME_CONTENT.equals(selected.getScheme())) {
                resourceUri = selected;
                prepare();
                return;
            }
            showFailure(new IOException("请选择配套 .vnresources 文件"));
            return;
        }
        showCompanionChoice();
    }

    /**
     * Resets state so the next try starts over: resourceUri is cleared, so external mode asks for
     * the file again. The dialog is titled as a cancellation when the flag is set or the exception
     * is an InterruptedIOException, and is skipped if the activity is closing.
     */
    private void showFailure(Exception exception) {
        resourceUri = null;
        preparing = false;
        status.setText("可重试启动或长按查看启动诊断");
        launch.setEnabled(true);
        launch.setText("重试启动游戏");
        launch.setVisibility(View.VISIBLE);
        boolean aborted = cancelled.get() || exception instanceof InterruptedIOException;
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle(aborted ? "准备已取消" : "启动失败")
                .setMessage((aborted ? "本次未完成的资源准备已取消，可重新选择资源后重试。"
                        : "游戏兼容性不保证。\n" + exception.toString())
                        + "\n原有游戏文件和存档不会自动清除。")
                .setNeutralButton("启动诊断", (dialog, which) -> showDiagnostics())
                .setPositiveButton("知道了", null)
                .show();
    }

    private void showDiagnostics() {
        String report = LaunchDiagnostics.report(this);
        new AlertDialog.Builder(this).setTitle("启动诊断").setMessage(report)
                .setNegativeButton("关闭", null)
                .setPositiveButton("复制", (dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) clipboard.setPrimaryClip(
                            ClipData.newPlainText("VN Forge 启动诊断", report));
                }).show();
    }

    /**
     * Throws InterruptedIOException so a cancel leaves the worker through the same catch as any
     * other failure, and showFailure can tell it apart.
     */
    private void checkCancelled() throws InterruptedIOException {
        if (cancelled.get()) throw new InterruptedIOException("准备已取消");
    }

    /**
     * Called by the extractors with running totals and checks cancellation on every call. Updates
     * are limited to one per 300 ms, except the first and the final one. Example: with the last
     * update at 1000 ms, a call at 1200 ms for 40 of 100 MiB is skipped, while one at 1200 ms for
     * 100 of 100 MiB is shown.
     */
    private void progress(long copiedBytes, long totalBytes) throws IOException {
        checkCancelled();
        long now = SystemClock.elapsedRealtime();
        if (lastProgress != 0L && now - lastProgress < 300L && copiedBytes != totalBytes) return;
        lastProgress = now;
        String text = String.format(Locale.ROOT, "准备资源 %.1f / %.1f MiB",
                copiedBytes / 1_048_576.0, totalBytes / 1_048_576.0);
        // The text is posted to the UI thread and dropped if the attempt has ended, been
        // cancelled, or the activity is closing.
        runOnUiThread(() -> {
            if (preparing && !cancelled.get() && !isFinishing() && !isDestroyed()) {
                status.setText(text);
            }
        });
    }

    /**
     * Sets the flag first, then closes the active stream on its own thread so the UI thread never
     * waits on the close; the worker then fails on its next read or progress callback.
     */
    private void cancelPreparation() {
        cancelled.set(true);
        launch.setEnabled(false);
        status.setText("正在取消并清理本次临时资源…");
        InputStream input = activeInput;
        if (input != null) new Thread(() -> {
            try {
                input.close();
            } catch (IOException ignored) {}
        }, "RalbeBex-resource-cancel").start();
    }

    @Override
    public void onDestroy() {
        // Dropping the pending launch and cancelling ensure that a destroyed activity never starts
        // the display activity and that a running worker stops.
        preparedLaunch = null;
        cancelled.set(true);
        InputStream input = activeInput;
        if (input != null) new Thread(() -> {
            try {
                input.close();
            } catch (IOException ignored) {}
        }, "RalbeBex-resource-close").start();
        super.onDestroy();
    }

    /**
     * Matches by the saved id first. With no saved id (0 or less), a container named RalbeBex whose
     * drive string equals the expected one is accepted as a legacy match, and a second match
     * throws. Example: saved id 3 with no container 3 throws instead of creating a new container
     * over the old saves.
     */
    private Object findContainer(Object manager, File gameDirectory) throws Exception {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int savedId = preferences.getInt(CONTAINER_ID, -1);
        String expectedDrive = "D:" + gameDirectory.getCanonicalPath();
        Method getContainers = manager.getClass().getMethod("getContainers");
        Iterable<?> containers = (Iterable<?>) getContainers.invoke(manager);
        Object legacyMatch = null;
        for (Object container : containers) {
            Class<?> type = container.getClass();
            if (type.getField("id").getInt(container) == savedId) return container;
            if (savedId <= 0 && "RalbeBex".equals(type.getMethod("getName").invoke(container))
                    && expectedDrive.equals(type.getMethod("getDrives").invoke(container))) {
                if (legacyMatch != null) {
                    throw new IOException("已有多个游戏容器，无法安全选择原存档。");
                }
                legacyMatch = container;
            }
        }
        if (savedId > 0) {
            throw new IOException("无法读取原游戏容器，存档已保留。");
        }
        return legacyMatch;
    }

    /**
     * Reads a whole asset as UTF-8 text and refuses anything larger than 32 MiB, checked before
     * each chunk is appended.
     */
    private String readAsset(String name) throws IOException {
        try (InputStream input = getAssets().open(name);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (out.size() + count > 32 * 1024 * 1024) throw new IOException("游戏配置过大");
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Rejects empty, absolute, backslash, drive-colon and newline paths up front, then compares
     * canonical paths. Example: "bin/game.exe" passes, but "../x" resolves outside the parent and
     * "." resolves to the parent itself; neither starts with the parent plus a separator, so both
     * throw.
     */
    static File safeChild(File parent, String relative) throws IOException {
        if (relative.isEmpty() || relative.startsWith("/") || relative.contains("\\")
                || relative.indexOf(':') >= 0 || relative.indexOf('\n') >= 0
                || relative.indexOf('\r') >= 0)
            throw new IOException("资源路径无效");
        File child = new File(parent, relative).getCanonicalFile();
        if (!child.getPath().startsWith(parent.getCanonicalPath() + File.separator))
            throw new IOException("资源路径越界");
        return child;
    }

    /**
     * Package-visible and static, with all inputs passed in. It reads container_id from the
     * intent, so the caller must set it first; a missing id reads as 0.
     */
    static void configureDialogue(Intent intent, File filesDir, File gameDirectory, File gameExecutable,
            String workload, JSONObject manifest) throws IOException {
        boolean requested = UnityDialogueFont.requested(gameDirectory, gameExecutable, workload);
        // The font flag is also set when only a receipt for this container exists, carrying false
        // in that case.
        if (requested || UnityDialogueFont.hasReceipt(filesDir, intent.getIntExtra("container_id", 0))) {
            intent.putExtra("org.ralbebex.compat.DIALOGUE_FONT", requested);
        }
        // Text resources apply only to the two Unity workloads; other workloads keep at most the
        // font flag set above.
        if (!"unity-aot".equals(workload) && !"unity-mono".equals(workload)) return;
        String resource = UnityTextResources.path(gameDirectory, gameExecutable);
        if (resource == null) return;
        JSONArray files = manifest.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject entry = files.optJSONObject(i);
            if (entry != null && resource.equals(entry.optString("path"))) {
                String sha = entry.optString("sha256");
                // Only a 64-character lowercase hex digest is accepted, because it becomes part of
                // the map file name below.
                if (!sha.matches("[0-9a-f]{64}")) return;
                // Without a font request, only a previously built text map enables the resource.
                if (!requested && !new File(filesDir, "unity-text-" + sha + ".map").isFile()) return;
                intent.putExtra("org.ralbebex.compat.DIALOGUE_FONT", requested);
                intent.putExtra("org.ralbebex.compat.DIALOGUE_RESOURCE", resource);
                intent.putExtra("org.ralbebex.compat.DIALOGUE_RESOURCE_SHA", sha);
                return;
            }
        }
    }

    /**
     * Deploys only once per directory. An existing marker must carry the same deployment id, and a
     * directory without a marker is never overwritten. New files are extracted into a staging
     * transaction and committed to the game directory only after all checks pass.
     */
    private File deploy(JSONObject config, JSONObject manifest, PreparationLock lock) throws Exception {
        checkCancelled();
        File gameDirectory = new File(getFilesDir(), "ralbebex-game");
        File marker = new File(gameDirectory, ".ralbebex-deployment");
        String deploymentId = config.getString("deployment_id");
        if (marker.isFile()) {
            String existing;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(marker),
                    StandardCharsets.UTF_8))) {
                existing = reader.readLine();
            }
            if (!deploymentId.equals(existing)) {
                throw new IOException("此 APK 的游戏资源版本与已有目录不同；为保留存档，未自动覆盖。");
            }
            return gameDirectory;
        }
        if (gameDirectory.exists()) {
            throw new IOException("发现未完成或已有游戏目录，未自动覆盖；请保留数据后处理。");
        }
        long totalBytes = manifest.getLong("bytes");
        // Upper bound is 128 GiB; a negative or larger total is rejected before any file sizes are
        // summed.
        if (totalBytes < 0L || totalBytes > 137438953472L) {
            throw new IOException("资源总大小无效");
        }
        if (config.has("resource_bytes") && config.getLong("resource_bytes") != totalBytes) {
            throw new IOException("资源总大小与启动配置不符");
        }
        JSONArray files = manifest.getJSONArray("files");
        List<ResourceBundle.Entry> entries = new ArrayList<>();
        long listedBytes = 0L;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            long size = file.getLong("bytes");
            // Comparing with the remaining budget instead of adding first keeps the sum from
            // overflowing. Example: total 100 with entries of 60 and 50 fails on the second entry,
            // since 50 exceeds the remaining 40.
            if (size < 0L || size > totalBytes - listedBytes) {
                throw new IOException("资源大小与目录表不符");
            }
            listedBytes += size;
            entries.add(new ResourceBundle.Entry(file.getString("path"), size, file.getString("sha256")));
        }
        if (listedBytes != totalBytes) {
            throw new IOException("资源总大小与目录表不符");
        }
        // First progress call: it checks cancellation and shows 0 of the total before the
        // transaction starts.
        progress(0L, totalBytes);
        // The staging directory comes from the held lock; if anything throws before commit, the
        // transaction is closed without committing, so the game directory is never created.
        try (DeploymentTransaction transaction = DeploymentTransaction.prepare(lock.claimDeploymentDirectory())) {
            // Space is checked against the full resource size after the staging transaction is
            // prepared and before any extraction starts.
            StoragePreflight.requireGameDeployment(getFilesDir().getUsableSpace(), totalBytes);
            File staging = transaction.directory();
            if ("external".equals(config.optString("resource_mode"))) {
                if (resourceUri == null) {
                    throw new IOException("缺少配套资源文件，请重新选择");
                }
                try (InputStream input = getContentResolver().openInputStream(resourceUri)) {
                    if (input == null) throw new IOException("无法读取所选资源文件");
                    // Published so cancellation can close this stream from the UI thread; the
                    // finally block clears it whether extraction ends normally or not.
                    activeInput = input;
                    ResourceBundle.extract(input, staging, entries, this::progress);
                } catch (Exception exception) {
                    // The selected file has to be chosen again after a failed read.
                    resourceUri = null;
                    throw exception;
                } finally {
                    activeInput = null;
                }
            } else {
                // Embedded games use the resource-bundle format or a zip, both checked against the
                // same entry list and reporting through the same progress callback.
                boolean bundled = config.optBoolean("embedded_bundle");
                String asset = bundled ? "ralbebex/game.vnresources" : "ralbebex/game.zip";
                try (InputStream input = getAssets().open(asset)) {
                    activeInput = input;
                    if (bundled) {
                        ResourceBundle.extract(input, staging, entries, this::progress);
                    } else {
                        EmbeddedResources.extract(input, staging, entries, this::progress);
                    }
                } finally {
                    activeInput = null;
                }
            }
            // A cancel that arrived during the last extraction step still prevents the commit.
            checkCancelled();
            transaction.commit(gameDirectory, deploymentId);
        }
        return gameDirectory;
    }
}
