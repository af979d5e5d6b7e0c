/*
 * Robolectric checks of the save import path. SaveImportArchive.prepare holds a zip backup to its
 * manifest, and SaveImportTransaction.commit installs the new saves while keeping the old copy.
 * SaveAccess leases make save operations exclusive, and SaveSnapshot with
 * AndroidSaveFiles.inventory, SaveLocation and AssetReplacement each refuse unsafe input. Tests
 * share the app's files, cache and no-backup directories, and each one ends by releasing the
 * static runtime lease through GameActivityTest. refused matches a fragment of the error message,
 * so wording around it can change.
 */
package org.ralbebex.reallive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.ralbebex.reallive.GameActivityTest.read;
import static org.ralbebex.reallive.GameActivityTest.write;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveImportTest {
    /**
     * The digest the manifest declares for the "new" member; left intact it passes the hash check,
     * and the altered copy does not.
     */
    private static final String NEW = "11507a0e2f5e69d5dfa40a62a1bd7b6ee57e6bcd85c67c9b8431b36fff21c437";
    private final Context context = RuntimeEnvironment.getApplication();
    private final String app = context.getPackageName();

    /**
     * Reuses GameActivityTest's reset so a runtime lease taken here does not leak into later
     * tests.
     */
    @After public void endProcess() throws Exception { new GameActivityTest().endProcess(); }

    private static void refused(String message, ThrowingRunnable run) {
        // Matches a fragment of the message rather than the whole message.
        IOException error = assertThrows(IOException.class, run);
        assertTrue(error.getMessage(), error.getMessage().contains(message));
    }

    private File dir(String path) {
        File dir = new File(context.getCacheDir(), path);
        // Asserting mkdirs fails the test if the directory already exists, so each path is used
        // once per test.
        assertTrue(dir.mkdirs());
        return dir;
    }

    /** A backup declaring save000.sav.gz ("new", hash sha) for package, plus extra members. */
    private File backup(String package_, String sha, String... extra) throws Exception {
        // Kept in filesDir, so the cache directory stays empty unless prepare leaves something
        // behind.
        File file = new File(context.getFilesDir(), "backup.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Extra members come first, each a single byte, ahead of the declared save and the
            // manifest.
            for (String name : extra) { zip.putNextEntry(new ZipEntry(name)); zip.write('x'); }
            zip.putNextEntry(new ZipEntry("saves/save000.sav.gz"));
            zip.write("new".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("ralbebex-save-backup.json"));
            // The manifest declares one 3-byte file, matching the "new" content written above.
            zip.write(("{\"schema_version\":1,\"engine\":\"reallive\",\"scope\":\"standard-single-regname\",\"package\":\""
                    + package_ + "\",\"files\":[{\"path\":\"save000.sav.gz\",\"bytes\":3,\"sha256\":\"" + sha + "\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private SaveImportArchive.Prepared prepare(File backup) throws IOException {
        return SaveImportArchive.prepare(new FileInputStream(backup), context.getCacheDir(), app, () -> {});
    }

    @Test public void archiveRefusesWhatTheManifestDoesNotVouchFor() throws Exception {
        // Refused in turn are a different package, an undeclared save member, a member outside
        // saves/, a changed digest, and a file with no ZIP end record.
        refused("应用标识不匹配", () -> prepare(backup("org.other.app", NEW)));
        refused("备份目录与清单不一致", () -> prepare(backup(app, NEW, "saves/save001.sav.gz")));
        refused("非标准存档成员", () -> prepare(backup(app, NEW, "game/SEEN.TXT")));
        refused("哈希或CRC不匹配", () -> prepare(backup(app, NEW.replace('1', '2'))));
        File text = new File(context.getFilesDir(), "notes.txt");
        write(text, "not a zip");
        refused("缺少ZIP结束记录", () -> prepare(text));
        // Nothing is left behind: no copied archive, no stage.
        assertEquals(0, context.getCacheDir().list().length);
    }

    @Test public void commitReplacesAndKeepsTheOldCopy() throws Exception {
        File saves = dir("profile");
        write(new File(saves, "save000.sav.gz"), "old");
        try (SaveAccess.Lease lease = SaveAccess.acquire(context.getNoBackupFilesDir())) {
            // commit returns the directory holding the transaction's old copies.
            String done = SaveImportTransaction.commit(lease, prepare(backup(app, NEW)), saves,
                    context.getNoBackupFilesDir(), app, new AndroidSaveImportDisk(), () -> {});
            assertEquals("new", read(new File(saves, "save000.sav.gz")));
            assertEquals("old", read(new File(done, "old/save000.sav.gz")));
            // recover returns null when no import is pending.
            assertNull(SaveImportTransaction.recover(lease, saves, context.getNoBackupFilesDir(), app,
                    new AndroidSaveImportDisk()));
        }
    }

    @Test public void unfinishedImportBlocksOthersAndRefusesAThirdState() throws Exception {
        File saves = new File(context.getFilesDir(), "game/.rlvm/PLACEHOLDER");
        GameActivityTest.interruptedImport(context, saves);
        // The saves now match neither the old nor the new copy, a third state the journal cannot
        // explain.
        write(new File(saves, "save000.sav.gz"), "edited");
        try (SaveAccess.Lease lease = SaveAccess.acquire(context.getNoBackupFilesDir())) {
            // A new commit is refused while the earlier transaction's restore location exists.
            refused("恢复位置已存在", () -> SaveImportTransaction.commit(lease, prepare(backup(app, NEW)), saves,
                    context.getNoBackupFilesDir(), app, new AndroidSaveImportDisk(), () -> {}));
        }
        // The game does not start over saves it cannot account for; the transaction stays.
        refused("存档与恢复记录不一致", () -> SaveAccess.enterGameRuntime(context.getNoBackupFilesDir(),
                context.getFilesDir(), app));
        // The journal is kept so the unfinished transaction is not lost.
        assertTrue(new File(context.getNoBackupFilesDir(), "ralbebex-rl-restore-active/journal.json").isFile());
        // The edited save is left untouched.
        assertEquals("edited", read(new File(saves, "save000.sav.gz")));
    }

    @Test public void leasesAreExclusive() throws Exception {
        File dir = context.getNoBackupFilesDir();
        SaveAccess.Lease lease = SaveAccess.acquire(dir);
        refused("另一项存档操作正在进行", () -> SaveAccess.acquire(dir));
        lease.close();
        // A second close is tolerated.
        lease.close();
        SaveAccess.enterRuntime(dir);
        assertTrue(SaveAccess.runtimeLease() != null);
        // The runtime lease blocks ordinary acquires the same way.
        refused("另一项存档操作正在进行", () -> SaveAccess.acquire(dir));
        // entering the runtime again with a different directory is refused.
        refused("Game save lease changed", () -> SaveAccess.enterRuntime(dir("other")));
    }

    @Test public void snapshotRefusesChangesLinksAndNothing() throws Exception {
        File saves = dir("saves");
        File save = new File(saves, "save000.sav.gz");
        write(save, "one");
        write(new File(saves, "notes.txt"), "skipped");
        File cache = dir("cache");
        try (SaveAccess.Lease lease = SaveAccess.acquire(context.getNoBackupFilesDir())) {
            // The source is captured before the change, so the snapshot can notice the file
            // differs from its inventory.
            SaveSnapshot.Source source = AndroidSaveFiles.inventory(saves).get(0);
            // notes.txt is skipped; only the save file is listed.
            assertEquals(1, AndroidSaveFiles.inventory(saves).size());
            write(save, "changed");
            refused("存档文件已改变", () -> SaveSnapshot.create(lease, java.util.Collections.singletonList(source), cache, app, () -> {}));
            refused("没有找到", () -> SaveSnapshot.create(lease, java.util.Collections.emptyList(), cache, app, () -> {}));
            // Neither refusal leaves output in the cache.
            assertEquals(0, cache.list().length);
        }
        // A hard link to a save makes the whole inventory refuse.
        Files.createLink(new File(saves, "save001.sav.gz").toPath(), save.toPath());
        refused("链接", () -> AndroidSaveFiles.inventory(saves));
    }

    @Test public void saveLocationNeedsExactlyOneGameDirectory() throws Exception {
        File root = dir("root");
        // No directory under game/.rlvm yet, so the lookup fails.
        refused("尚未找到", () -> SaveLocation.requireDirectory(root));
        File game = dir("root/game/.rlvm/GAME");
        // The single directory found is returned as a canonical file.
        assertEquals(game.getCanonicalFile(), SaveLocation.requireDirectory(root));
        // A symbolic link beside the real directory is refused rather than followed.
        Files.createSymbolicLink(new File(game.getParentFile(), "LINK").toPath(), game.toPath());
        refused("链接", () -> SaveLocation.requireDirectory(root));
        dir("root/game/.rlvm/OTHER");
        assertTrue(new File(game.getParentFile(), "LINK").delete());
        // With the link gone, two real directories are still refused as ambiguous.
        refused("存在多个", () -> SaveLocation.requireDirectory(root));
    }

    @Test public void failedReplacementLeavesTheTargetAlone() throws Exception {
        File target = new File(dir("asset"), "SEEN.TXT");
        write(target, "old");
        // The check callback always throws, so the replacement fails after 70000 bytes have been
        // supplied.
        refused("refused", () -> AssetReplacement.replace(new ByteArrayInputStream(new byte[70000]), target,
                (temp, ignored) -> { throw new IOException("refused"); }));
        // No temporary file is left beside the target.
        assertArrayEquals(new String[] {"SEEN.TXT"}, target.getParentFile().list());
        assertEquals("old", read(target));
    }
}
