/*
 * Stand-in for Winlator's XServerDisplayActivity, the screen that shows the X server and runs the
 * guest. onCreate reads container_id and shortcut_path from the intent, sizes the X screen from the
 * shortcut's or else the container's screenSize, and lays out the XServerView with the
 * InputControlsView (and its TouchpadView) over it. A worker thread then reads the intent again and
 * sets up the X environment the way the host does: it activates the container (the home/xuser
 * link and its drive links), refreshes the container's DXVK payload
 * (ComponentPayloadRefresh, recording a receipt), and starts the guest program launcher with the
 * host's termination callback, which restarts the app (the package's launch intent with NEW_TASK
 * and CLEAR_TASK) and finishes. Back opens the host menu, a plain dialog whose exit item ends the
 * guest with status 0 through the launcher's current termination callback.
 */
package com.winlator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.winlator.container.Container;
import com.winlator.container.ContainerManager;
import com.winlator.widget.InputControlsView;
import com.winlator.widget.XServerView;
import com.winlator.xenvironment.XEnvironment;
import com.winlator.xenvironment.components.GuestProgramLauncherComponent;
import com.winlator.xserver.ScreenInfo;
import com.winlator.xserver.XServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.ralbebex.compat.ComponentPayloadRefresh;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XServerDisplayActivity extends Activity {
    private static final String TAG = "XServerDisplayActivity";
    /** One drive of a container's drives string: a letter, a colon, then an absolute path. */
    private static final Pattern DRIVE = Pattern.compile("([A-Za-z]):(/.*?)(?=[A-Za-z]:/|$)");
    private XServer xServer;
    private XServerView xServerView;
    private InputControlsView inputControlsView;
    private ScreenInfo screenInfo;
    private int containerId;
    /** Set by the worker once the environment runs; null until then. */
    private volatile XEnvironment environment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        containerId = intent.getIntExtra("container_id", 0);
        String shortcutPath = intent.getStringExtra("shortcut_path");
        JSONObject container;
        try {
            container = new JSONObject(read(new File(getFilesDir(),
                    "imagefs/home/xuser-" + containerId + "/.container")));
        } catch (IOException | JSONException exception) {
            Log.e(TAG, "container " + containerId + " unavailable", exception);
            finish();
            return;
        }
        Map<String, String> shortcut = shortcutExtras(shortcutPath);
        screenInfo = new ScreenInfo(shortcut.getOrDefault("screenSize",
                container.optString("screenSize", "1280x720")));
        xServer = new XServer(screenInfo);
        FrameLayout root = new FrameLayout(this);
        xServerView = new XServerView(this);
        inputControlsView = new InputControlsView(this, xServer);
        root.addView(xServerView, new FrameLayout.LayoutParams(-1, -1));
        root.addView(inputControlsView, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        String dxwrapperConfig = shortcut.getOrDefault("dxwrapperConfig",
                container.optString("dxwrapperConfig"));
        String drives = container.optString("drives");
        new Thread(() -> setupXEnvironment(dxwrapperConfig, drives), "XEnvironment").start();
    }

    /** Runs on the worker thread. */
    private void setupXEnvironment(String dxwrapperConfig, String drives) {
        try {
            activateContainer(drives);
        } catch (IOException exception) {
            Log.e(TAG, "container " + containerId + " not activated", exception);
        }
        Intent intent = getIntent();
        String shortcutPath = intent.getStringExtra("shortcut_path");
        Map<String, String> shortcut = shortcutExtras(shortcutPath);
        if ("dxvk".equals(shortcut.get("dxwrapper"))) {
            try {
                refreshDxvk(dxwrapperConfig);
            } catch (Exception exception) {
                Log.e(TAG, "DXVK payload not refreshed", exception);
            }
        }
        String exec = shortcut.getOrDefault("Exec", "");
        GuestProgramLauncherComponent launcher = new GuestProgramLauncherComponent();
        launcher.setTerminationCallback(status -> runOnUiThread(this::restartApp));
        XEnvironment started = new XEnvironment();
        started.addComponent(launcher);
        synchronized (this) {
            if (isDestroyed()) return;
            started.startEnvironmentComponents();
            environment = started;
        }
        Log.i(TAG, "guest started: " + exec);
    }

    /**
     * Makes this container the active one as the host does before Wine starts: home/xuser links to
     * xuser-N, and each drive of the container ("D:/path", several joined) gets its link in the
     * prefix's dosdevices folder.
     */
    private void activateContainer(String drives) throws IOException {
        Path home = new File(getFilesDir(), "imagefs/home").toPath();
        Path active = home.resolve("xuser");
        Files.deleteIfExists(active);
        Files.createSymbolicLink(active, Paths.get("xuser-" + containerId));
        Path dosdevices = home.resolve("xuser-" + containerId + "/.wine/dosdevices");
        Files.createDirectories(dosdevices);
        Matcher drive = DRIVE.matcher(drives);
        while (drive.find()) {
            Path link = dosdevices.resolve(drive.group(1).toLowerCase(Locale.ROOT) + ":");
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, Paths.get(drive.group(2)));
        }
    }

    /**
     * Unpacks (here: records) the DXVK version that the container's dxwrapperConfig names into the
     * container, unless its dxwrapper extra already holds it, and keeps a payload receipt. Only
     * DXVK 1.10.3 has a packed payload fingerprint (ralbebex/dxvk-sofix.json).
     */
    private void refreshDxvk(String dxwrapperConfig) throws Exception {
        String version = null;
        for (String part : dxwrapperConfig.split(","))
            if (part.startsWith("version=")) version = part.substring(8);
        if (!"1.10.3".equals(version)) return;
        String sha;
        try (InputStream input = getAssets().open("ralbebex/dxvk-sofix.json")) {
            sha = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8))
                    .getString("archive_sha256");
        }
        Container container = null;
        for (Container candidate : new ContainerManager(this).getContainers())
            if (candidate.id == containerId) container = candidate;
        if (container == null) throw new IOException("container " + containerId + " missing");
        final Container target = container;
        final String installed = "dxvk-" + version;
        ComponentPayloadRefresh.refresh(getFilesDir(), "container-" + containerId,
                "dxwrapper/dxvk-" + version + ".tzst", sha, new ComponentPayloadRefresh.Installer() {
                    @Override
                    public boolean install() {
                        target.putExtra("dxwrapper", installed);
                        target.saveData();
                        return true;
                    }

                    @Override
                    public boolean verify() {
                        return installed.equals(target.getExtra("dxwrapper"));
                    }
                });
    }

    /** The host's own exit: start the app again from its launcher entry and close this screen. */
    private void restartApp() {
        Intent restart = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (restart != null) {
            restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(restart);
        }
        finish();
    }

    public XServer getXServer() {
        return xServer;
    }

    public XServerView getXServerView() {
        return xServerView;
    }

    public InputControlsView getInputControlsView() {
        return inputControlsView;
    }

    public ScreenInfo getScreenInfo() {
        return screenInfo;
    }

    /** The host menu; its exit item ends the guest, whose termination callback closes the screen. */
    @Override
    public void onBackPressed() {
        boolean zh = Locale.getDefault().getLanguage().equals("zh");
        new AlertDialog.Builder(this)
                .setItems(new CharSequence[] { zh ? "退出" : "Exit" }, (dialog, which) -> {
                    XEnvironment current = environment;
                    GuestProgramLauncherComponent launcher = current == null ? null
                            : current.getComponent(GuestProgramLauncherComponent.class);
                    if (launcher != null && launcher.isRunning()) launcher.exit(0);
                    else finish();
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        synchronized (this) {
            XEnvironment current = environment;
            if (current != null) current.stopEnvironmentComponents();
        }
        super.onDestroy();
    }

    /** The [Extra Data] keys of a desktop entry, plus its Exec line; empty when there is none. */
    private static Map<String, String> shortcutExtras(String path) {
        Map<String, String> values = new HashMap<>();
        if (path == null) return values;
        try {
            for (String line : read(new File(path)).split("\n")) {
                int equals = line.indexOf('=');
                if (equals > 0 && !line.startsWith("[")) values.put(line.substring(0, equals), line.substring(equals + 1));
            }
        } catch (IOException exception) {
            Log.w(TAG, "shortcut unreadable: " + path, exception);
        }
        return values;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
