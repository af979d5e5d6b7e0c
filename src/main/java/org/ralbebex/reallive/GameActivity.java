/*
 * Prepares a private game directory before SDL starts the native game, then overlays a small tools
 * menu. onCreate enters the game runtime through SaveAccess, copies the bundled "game" assets
 * whenever the package's lastUpdateTime differs from a stored marker, applies translation
 * overrides under a runtime lease, and requires Gameexe.ini and SEEN.TXT. It also supplies a
 * fallback font and points HOME at the game directory. Any failure during setup is kept in error:
 * the activity is marked as having broken libraries and onResume shows a dialog that closes it.
 * Every asset write goes through AssetReplacement with a rename that fsyncs the parent directory.
 */
package org.ralbebex.reallive;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
    /**
     * Holds the text of a setup failure. null means setup succeeded.
     */
    private String error;

    /**
     * Sizes are in dp and are converted with the display density. At density 2.0 the button is 96
     * px square, its background is inset 14 px, and it sits 8 px from the top-right corner.
     */
    private void attachReadingMenu() {
        float density = getResources().getDisplayMetrics().density;
        Button button = new Button(this);
        button.setText("⋯");
        button.setTextSize(20);
        button.setTextColor(Color.WHITE);
        button.setContentDescription("展开游戏工具");
        button.setPadding(0, 0, 0, 0);
        button.setStateListAnimator(null);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xaa282d31);
        background.setCornerRadius(24f * density);
        button.setBackground(new InsetDrawable(background,
                Math.round(7f * density)));
        int side = Math.round(48f * density);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                side, side, Gravity.TOP | Gravity.RIGHT);
        layout.topMargin = layout.rightMargin = Math.round(4f * density);
        ((FrameLayout) findViewById(android.R.id.content)).addView(button, layout);
        button.setOnClickListener(view -> {
            PopupMenu menu = new PopupMenu(this, button);
            menu.getMenu().add("返回存档与译文工具").setOnMenuItemClickListener(item -> {
                // Leaving asks for confirmation because finish ends the game, and onDestroy then
                // kills the process.
                new AlertDialog.Builder(this)
                        .setMessage("退出当前游戏并返回工具页？请先在游戏中存档。")
                        .setNegativeButton("继续游戏", null)
                        .setPositiveButton("返回工具页", (dialog, which) -> finish())
                        .show();
                return true;
            });
            menu.show();
        });
    }

    @Override
    protected String[] getLibraries() {
        // These are the native libraries SDLActivity loads, with SDL2 listed before game.
        return new String[] {"SDL2", "game"};
    }

    @Override
    protected void onCreate(Bundle state) {
        try {
            SaveAccess.enterGameRuntime(
                    getNoBackupFilesDir(), getFilesDir(), getPackageName());
            File game = new File(getFilesDir(), "game");
            if (!(game.isDirectory() || game.mkdirs())) {
                throw new IOException("Cannot create game directory");
            }
            File versionFile = new File(getFilesDir(), "ralbebex-assets-version");
            // lastUpdateTime changes with each install or update, so its decimal string works as a
            // version marker. On first run no marker exists, existing is "", and the assets are
            // copied.
            String version = Long.toString(getPackageManager()
                    .getPackageInfo(getPackageName(), 0).lastUpdateTime);
            String existing = versionFile.isFile()
                    ? read(new FileInputStream(versionFile)) : "";
            if (!version.equals(existing)) {
                copy("game", game, game);
                // The marker is written only after the whole copy succeeds, so an interrupted copy
                // runs again on the next launch.
                replace(new ByteArrayInputStream(version.getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                        versionFile);
            }
            // Translations are applied after the copy so that their overrides land on top of
            // freshly copied scripts. The lease's check doubles as the monitor.
            SaveAccess.Lease translationLease = SaveAccess.runtimeLease();
            GameRealLiveTranslations translations = new GameRealLiveTranslations(this, translationLease,
                    translationLease::check);
            translations.apply(game.getCanonicalFile(), translationLease, translationLease::check,
                            GameActivity::renameAsset);
            // A stored translation that no longer fits this APK is kept but not applied; say so.
            if (translations.warning() != null) {
                Toast.makeText(this, translations.warning(), Toast.LENGTH_LONG).show();
            }
            if (!new File(game, "Gameexe.ini").isFile()
                    || !new File(game, "SEEN.TXT").isFile()) {
                throw new IOException("Gameexe.ini and SEEN.TXT must be present in the game root");
            }
            File font = new File(game, "msgothic.ttc");
            // The first system font found from this list is copied under the name msgothic.ttc. If
            // none exists, nothing is written.
            if (!font.isFile()) {
                for (String name : new String[] {
                        "NotoSansCJK-Regular.ttc",
                        "NotoSansJP-Regular.otf",
                        "DroidSansFallback.ttf"}) {
                    File candidate = new File("/system/fonts", name);
                    if (candidate.isFile()) {
                        replace(new FileInputStream(candidate), font);
                        break;
                    }
                }
            }
            // HOME is set to the canonical game path before the native code starts.
            Os.setenv("HOME", game.getCanonicalPath(), true);
        } catch (Exception exception) {
            error = exception.toString();
        }
        super.onCreate(state);
        if (error != null) {
            // A setup failure is treated like the broken-library state, and the tools menu is
            // attached only when neither occurred.
            mBrokenLibraries = true;
        }
        if (!mBrokenLibraries) {
            attachReadingMenu();
        }
    }

    @Override
    protected void onDestroy() {
        // When the activity is finishing, a helper thread waits for the SDL thread to end and then
        // kills the process, so the process does not outlive the game.
        Thread thread = mSDLThread;
        super.onDestroy();
        if (isFinishing()) {
            new Thread(() -> {
                if (thread != null) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        // If interrupted, the helper restores the interrupt flag and skips the
                        // kill.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }, "RalbeBex-RealLive-exit").start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (error != null) {
            new AlertDialog.Builder(this)
                    .setTitle("VN Forge")
                    .setMessage(error)
                    .setCancelable(false)
                    .setPositiveButton("Close", (dialog, which) -> finish())
                    .show();
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes the input on both the success and the failure
     * path.
     */
    private static String read(InputStream input) throws IOException {
        String result;
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            transfer(input, output);
            result = new String(output.toByteArray(), "UTF-8");
        } catch (Throwable error) {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable close) {
                    error.addSuppressed(close);
                }
            }
            throw error;
        }
        if (input != null) {
            input.close();
        }
        return result;
    }

    private static void transfer(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[64 * 1024];
        for (int read; (read = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Mirrors an asset path into the game directory recursively. An entry with children becomes a
     * directory, and .rlvm entries are skipped. An entry with no children is copied as a file.
     */
    private void copy(String path, File output, File root) throws IOException {
        String destination = output.getCanonicalPath();
        String allowed = root.getCanonicalPath();
        // The separator is appended so a sibling such as "gameX" cannot pass as lying inside
        // "game".
        if (!destination.equals(allowed)
                && !destination.startsWith(allowed + File.separator)) {
            throw new IOException("Unsafe game asset path");
        }
        String[] children = getAssets().list(path);
        if (children != null && children.length > 0) {
            if (!(output.isDirectory() || output.mkdirs())) {
                throw new IOException("Cannot create " + output);
            }
            for (String child : children) {
                if (!child.equals(".rlvm")) {
                    copy(path + "/" + child, new File(output, child), root);
                }
            }
            return;
        }
        replace(getAssets().open(path), output);
    }

    /**
     * Renames the file, then fsyncs the parent directory so the new name survives a crash.
     * O_NOFOLLOW refuses a parent that is a symlink.
     */
    private static void renameAsset(File source, File target)
            throws IOException {
        try {
            Os.rename(source.getPath(), target.getPath());
            FileDescriptor directory = Os.open(
                    target.getParent(),
                    OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW
                            | OsConstants.O_CLOEXEC, 0);
            try {
                if (!OsConstants.S_ISDIR(Os.fstat(directory).st_mode)) {
                    throw new IOException("Asset parent is not a directory");
                }
                Os.fsync(directory);
            } finally {
                Os.close(directory);
            }
        } catch (ErrnoException error) {
            throw new IOException("Cannot atomically replace " + target, error);
        }
    }

    private static void replace(InputStream input, File target)
            throws IOException {
        AssetReplacement.replace(input, target, GameActivity::renameAsset);
    }
}
