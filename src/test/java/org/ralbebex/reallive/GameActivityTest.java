/*
 * Robolectric checks of GameActivity's start-up against the app's bundled assets: copying the game
 * files, writing the version marker and HOME, showing the tools button, the setup-failure dialog,
 * the two-step exit through the tools menu, recovery of an interrupted save import, the probe
 * screen and stale translation state. Every test in a class runs in one JVM, so the static runtime
 * save lease is released after each one. The helpers interruptedImport, tools, write and read are
 * also used by SaveImportTest, which shares the app's directories.
 */
package org.ralbebex.reallive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.system.Os;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /** The process ends with the game; a new test is a new process, so the runtime lease goes too. */
    @After public void endProcess() throws Exception {
        // The runtime lease sits in a private static field, so reflection is the only way to reach
        // it. Left set, the next test's acquire or enterRuntime would find the lease still held.
        Field field = SaveAccess.class.getDeclaredField("runtime");
        field.setAccessible(true);
        SaveAccess.Lease lease = (SaveAccess.Lease) field.get(null);
        // Tests that never entered the runtime leave the field null.
        if (lease != null) lease.close();
        // Clearing the field lets the next start take a fresh runtime lease.
        field.set(null, null);
    }

    /**
     * Reads the APK asset as packaged, to compare against the copy made on the device.
     */
    static byte[] asset(String path) throws IOException {
        try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return input.readAllBytes();
        }
    }

    // R1: the game is copied, the version marker written, HOME set and the tools button shown.
    @Test public void startPreparesTheGame() throws Exception {
        // setup() runs create, start and resume, so preparation has finished before the checks.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        File game = new File(activity.getFilesDir(), "game");
        assertArrayEquals(asset("game/SEEN.TXT"), Files.readAllBytes(new File(game, "SEEN.TXT").toPath()));
        assertArrayEquals(asset("game/Gameexe.ini"), Files.readAllBytes(new File(game, "Gameexe.ini").toPath()));
        // The package's lastUpdateTime serves as the asset version and is stored as decimal text.
        long version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime;
        assertEquals(Long.toString(version), new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "ralbebex-assets-version").toPath()), StandardCharsets.UTF_8));
        // HOME must be the canonical path, not just any path that resolves to the game folder.
        assertEquals(game.getCanonicalPath(), Os.getenv("HOME"));
        assertNotNull(tools(activity));
    }

    // R1: a game folder whose SEEN.TXT cannot be written shows the setup failure, and Close finishes.
    @Test public void setupFailureShowsDialogThatCloses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A directory at the SEEN.TXT path means the file copy cannot write there.
        assertTrue(new File(context.getFilesDir(), "game/SEEN.TXT").mkdirs());
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("SEEN.TXT"));
        // On failure no tools button is added.
        assertEquals(null, tools(activity));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Finishing is posted to the main looper, so it must run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    // R2: the tools item asks first, then finishes; the process ends after the engine thread.
    @Test public void toolsButtonReturnsAndEndsTheProcess() throws Exception {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        // The tools button opens a popup menu whose first item is the way back to the save and
        // translation tools.
        tools(activity).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("返回存档与译文工具", menu.getMenu().getItem(0).getTitle().toString());
        menu.getMenu().performIdentifierAction(menu.getMenu().getItem(0).getItemId(), 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the confirmation leaves the activity running; the menu item is then chosen
        // again.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        menu.getMenu().performIdentifierAction(menu.getMenu().getItem(0).getItemId(), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // mSDLThread is private in SDLActivity, so reflection reads the engine thread.
        Field field = org.libsdl.app.SDLActivity.class.getDeclaredField("mSDLThread");
        field.setAccessible(true);
        Thread engine = (Thread) field.get(activity);
        // Tearing down the activity is what lets the engine thread end before the process is
        // killed.
        controller.pause().stop().destroy();
        // Polls up to 100 times at 20 ms, about two seconds, for the kill to be recorded.
        for (int i = 0; i < 100 && !ShadowProcess.wasKilled(Process.myPid()); i++) Thread.sleep(20);
        assertFalse(engine.isAlive());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // R3: an import that stopped after its commit point is finished before the game starts.
    @Test public void interruptedImportIsRecoveredAtStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The same save directory that interruptedImport fills, so start-up finds the pending
        // import there.
        File saves = new File(context.getFilesDir(), "game/.rlvm/PLACEHOLDER");
        interruptedImport(context, saves);
        // Before start-up the interrupted import has not yet replaced the old save.
        assertEquals("old", read(new File(saves, "save000.sav.gz")));
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertNotNull(tools(activity));
        assertEquals("new", read(new File(saves, "save000.sav.gz")));
        // Once recovery completes, the marker of an active restore is removed.
        assertFalse(new File(context.getNoBackupFilesDir(), "ralbebex-rl-restore-active").exists());
    }

    // R5: the probe screen shows its result line; this host has no native engine to load.
    @Test public void probeShowsItsResult() {
        ProbeActivity probe = Robolectric.buildActivity(ProbeActivity.class).setup().get();
        TextView line = (TextView) ((ViewGroup) probe.findViewById(android.R.id.content)).getChildAt(0);
        // The probe reports a failure line because the JVM host cannot load the native library.
        assertTrue(line.getText().toString(), line.getText().toString().startsWith("FAIL: java.lang.UnsatisfiedLinkError"));
    }

    // A stored translation with a bad mode byte, or one that no longer fits this APK, is kept,
    // the bundled script is used, and the start says so.
    @Test public void staleTranslationStateWarns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File state = new File(context.getNoBackupFilesDir(), "ralbebex-rl-translation-state");
        // Fills one empty translation so the stored state differs from a plain copy of the bundled
        // catalog.
        String catalog = new String(asset("ralbebex-translation/catalog.json"), StandardCharsets.UTF_8)
                .replace("\"translation\": \"\"", "\"translation\": \"X\"");
        // The first character is the mode byte: "2" is bad, and "1" with changed text no longer
        // fits the APK.
        for (String stored : new String[] {"2" + catalog, "1" + catalog.replace("You stay.", "You go.")}) {
            write(state, stored);
            Robolectric.buildActivity(GameActivity.class).setup();
            assertEquals("原译文与当前APK不匹配或已损坏，使用APK内脚本，原译文文件保留。", ShadowToast.getTextOfLatestToast());
            // SEEN.TXT still equals the bundled asset, so the stored translation was not applied.
            assertArrayEquals(asset("game/SEEN.TXT"), Files.readAllBytes(new File(context.getFilesDir(), "game/SEEN.TXT").toPath()));
            // The stored state is left byte for byte as written.
            assertEquals(stored, read(state));
            // Releases the runtime lease so the next iteration can start the activity again in
            // this JVM.
            endProcess();
        }
    }

    /** Exports new saves and imports them into saves (holding old ones); the process dies mid-install. */
    static void interruptedImport(Context context, File saves) throws Exception {
        File incoming = new File(context.getCacheDir(), "incoming");
        // Both directories must be new; mkdirs returns false for a path that already exists.
        assertTrue(saves.mkdirs() && incoming.mkdirs());
        write(new File(saves, "save000.sav.gz"), "old");
        write(new File(incoming, "save000.sav.gz"), "new");
        try (SaveAccess.Lease lease = SaveAccess.acquire(context.getNoBackupFilesDir())) {
            // The incoming saves are exported as a backup archive, then prepared for import as a
            // user's file would be.
            File backup = SaveSnapshot.create(lease, AndroidSaveFiles.inventory(incoming), context.getCacheDir(),
                    context.getPackageName(), () -> {});
            SaveImportArchive.Prepared prepared = SaveImportArchive.prepare(new FileInputStream(backup),
                    context.getCacheDir(), context.getPackageName(), () -> {});
            AndroidSaveImportDisk disk = new AndroidSaveImportDisk();
            // The commit's disk refuses any rename into the saves directory, so it stops after the
            // commit point but before the new files are in place.
            SaveImportTransaction.commit(lease, prepared, saves, context.getNoBackupFilesDir(),
                    context.getPackageName(), new SaveImportTransaction.Disk() {
                        public InputStream read(File path) throws IOException { return disk.read(path); }
                        public void rename(File source, File target) throws IOException {
                            // The parent is compared with the canonical saves path, so the
                            // commit's target must already be canonical for this to match.
                            if (target.getParentFile().equals(saves.getCanonicalFile())) throw new IOException("killed");
                            disk.rename(source, target);
                        }
                        public void syncDirectory(File directory) throws IOException { disk.syncDirectory(directory); }
                    }, () -> {});
            // Reached only if commit returned without making the refused rename.
            throw new AssertionError("commit should have been interrupted");
        } catch (IOException killed) {
            assertEquals("killed", killed.getMessage());
        }
    }

    static View tools(GameActivity activity) {
        // Queued UI work runs first, so a button added after setup is found.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.findViewById(android.R.id.content);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // The button is found by its content description, not by any visible text.
        root.findViewsWithText(found, "展开游戏工具", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Replaces the file's content with the UTF-8 bytes of the text.
     */
    static void write(File file, String text) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(text.getBytes(StandardCharsets.UTF_8)); }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
