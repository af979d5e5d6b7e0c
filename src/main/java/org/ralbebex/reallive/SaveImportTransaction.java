/*
 * Installs a prepared set of save files into a profile directory in a way that can be resumed
 * after a crash. commit checks space, then stages verified copies of the incoming files under
 * "new" and of any existing files under "old" in a uniquely named preparing directory. It writes
 * and syncs a journal of names, sizes and SHA-256 digests, then publishes it by renaming the
 * directory to the fixed active name. recover, which commit ends by calling, rereads that journal
 * and checks each target is in its old or new state. It replaces every file not yet new, then
 * renames the active directory to a completed name and returns that path.
 */
package org.ralbebex.reallive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class SaveImportTransaction {
    /**
     * All reads of staged and target files, the publishing renames and the directory syncs go
     * through this; the staged copies and the journal are written directly with FileOutputStream.
     */
    interface Disk {
        InputStream read(File path) throws IOException;

        void rename(File source, File target) throws IOException;

        void syncDirectory(File directory) throws IOException;
    }

    /**
     * While a directory with this name exists under the transaction parent, a transaction is
     * unfinished: commit refuses to start a new one and recover must carry it through.
     */
    private static final String ACTIVE = "ralbebex-rl-restore-active";
    /**
     * No-op cancellation used by recover and journal reading, so a recovery that has begun cannot
     * be abandoned between file replacements.
     */
    private static final SaveSnapshot.Cancellation UNINTERRUPTED = () -> {};

    private SaveImportTransaction() {
    }

    /**
     * Returns the completed transaction path produced by recover; any failure before the rename to
     * the active name leaves the profile's files untouched.
     */
    static String commit(SaveAccess.Lease lock, SaveImportArchive.Prepared prepared,
            File profileDirectory, File transactionParent, String packageName, SaveImportTransaction.Disk disk,
            SaveSnapshot.Cancellation cancellation) throws IOException {
        lock.check();
        File parent = profileDirectory.getCanonicalFile();
        File root = transactionParent.getCanonicalFile();
        SaveImportArchive.directory(parent);
        SaveImportArchive.directory(root);
        // An earlier transaction still marked active must be recovered before another may begin.
        requireAbsent(new File(root, ACTIVE));
        prepared.check(cancellation);
        long old = 0;
        for (SaveImportArchive.Item item : prepared.items) {
            File restored = SaveImportArchive.child(parent, item.name);
            if (restored.exists()) {
                // Each existing target may be at most 16 MiB and all of them together at most 64
                // MiB; the subtraction form avoids overflow. Example: with 60 MiB already counted,
                // a 5 MiB file gives 67108864 - 5242880 = 61865984, which is below 62914560, so
                // this throws.
                if (!restored.isFile() || restored.length() > SaveSnapshot.MAX_FILE_BYTES || old > SaveSnapshot.MAX_TOTAL_BYTES - restored.length()) {
                    throw new IOException("现有存档大小超过备份上限。");
                }
                old += restored.length();
            }
        }
        // Room for the incoming bytes, the existing bytes and 24 MiB of headroom is required on
        // both filesystems. Example: 10 MiB incoming and 4 MiB existing need 38 MiB free on each.
        long required = prepared.bytes + old + 16777216L + 8388608L;
        if (root.getUsableSpace() < required || parent.getUsableSpace() < required) {
            throw new IOException("没有足够空间保留原存档并导入备份。");
        }
        String id = UUID.randomUUID().toString();
        // The random id keeps each preparing directory distinct; recover only ever looks for the
        // active name, never at preparing directories.
        File ready = new File(root, "ralbebex-rl-restore-preparing-" + id);
        if (!ready.mkdir()) {
            throw new IOException("无法创建恢复事务。");
        }
        File newCopies = new File(ready, "new");
        File oldCopies = new File(ready, "old");
        if (!newCopies.mkdir() || !oldCopies.mkdir()) {
            throw new IOException("无法创建恢复事务目录。");
        }
        List<Object> rows = new ArrayList<>();
        for (SaveImportArchive.Item item : prepared.items) {
            lock.check();
            cancellation.check();
            File restored = SaveImportArchive.child(parent, item.name);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("path", item.name);
            row.put("new_bytes", item.bytes);
            row.put("new_sha256", item.sha256);
            // copy checks the staged file against the size and digest the archive declared for it.
            copy(new File(prepared.directory, item.name), new File(newCopies, item.name),
                    item.bytes, item.sha256, disk, cancellation);
            if (restored.exists()) {
                long bytes = restored.length();
                // The original is hashed first; copy then rehashes its copy against that digest,
                // so a change to the original between the two reads makes copy throw.
                String digest = hash(restored, bytes, disk, cancellation);
                copy(restored, new File(oldCopies, item.name), bytes, digest, disk, cancellation);
                row.put("old_bytes", bytes);
                row.put("old_sha256", digest);
            } else {
                // A missing original is recorded as zero bytes with a null digest; verifyState
                // then expects no backup and either no target or the new one.
                row.put("old_bytes", 0L);
                row.put("old_sha256", null);
            }
            rows.add(row);
        }
        Map<String, Object> journal = new LinkedHashMap<>();
        journal.put("schema_version", 1L);
        journal.put("package", packageName);
        journal.put("target_directory", parent.getPath());
        journal.put("id", id);
        journal.put("files", rows);
        // The same checks recover applies when it reads the journal back are applied before it is
        // written.
        validateRows(rows);
        File journalFile = new File(ready, "journal.json");
        if (!journalFile.createNewFile()) {
            throw new IOException("恢复清单已存在。");
        }
        try (FileOutputStream output = new FileOutputStream(journalFile)) {
            output.write(SaveJson.bytes(journal));
            // The journal's contents are synced before the directories, so the later rename
            // publishes a complete journal.
            output.getFD().sync();
        }
        disk.syncDirectory(newCopies);
        disk.syncDirectory(oldCopies);
        disk.syncDirectory(ready);
        // Rechecks that the staged copies are intact and each target is still old or already new
        // before the transaction is published.
        verifyState(parent, ready, rows, disk, cancellation);
        lock.check();
        cancellation.check();
        // Checked again because time has passed since the first check; then the rename is the
        // commit point, after which recover drives every target to its new state.
        requireAbsent(new File(root, ACTIVE));
        disk.rename(ready, new File(root, ACTIVE));
        disk.syncDirectory(root);
        return recover(lock, parent, root, packageName, disk);
    }

    /**
     * Returns null when no active transaction exists; otherwise finishes it and returns the
     * completed directory path.
     */
    static String recover(SaveAccess.Lease lock, File profileDirectory, File transactionParent,
            String packageName, SaveImportTransaction.Disk disk) throws IOException {
        lock.check();
        File parent = profileDirectory.getCanonicalFile();
        File root = transactionParent.getCanonicalFile();
        SaveImportArchive.directory(parent);
        SaveImportArchive.directory(root);
        File active = new File(root, ACTIVE);
        if (!active.exists()) {
            // Also throws when the missing active path is reached through a link.
            requireAbsent(active);
            return null;
        }
        SaveImportArchive.directory(active);
        Object data;
        try (InputStream input = disk.read(new File(active, "journal.json"))) {
            // The journal is read with a 2 MiB limit and without cancellation.
            data = SaveJson.parse(SaveJson.read(input, 2097152, UNINTERRUPTED));
        }
        if (!(data instanceof Map)) {
            throw new IOException("恢复清单无效。");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> journal = (Map<String, Object>) data;
        Object id = journal.get("id");
        Object rowValue = journal.get("files");
        // The journal must name the same canonical directory and package and carry an id in the
        // lowercase form UUID.randomUUID produces; that id later forms the completed directory
        // name.
        if (!Long.valueOf(1).equals(journal.get("schema_version"))
                || !parent.getPath().equals(journal.get("target_directory"))
                || !packageName.equals(journal.get("package"))
                || !(id instanceof String) || !((String) id).matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                || !(rowValue instanceof List)) {
            throw new IOException("恢复清单标识无效。");
        }
        @SuppressWarnings("unchecked")
        List<Object> rows = (List<Object>) rowValue;
        validateRows(rows);
        // Before anything changes, each target must be in its old or new state; any other state
        // throws and leaves the active directory in place.
        verifyState(parent, active, rows, disk, UNINTERRUPTED);
        for (Object value : rows) {
            lock.check();
            @SuppressWarnings("unchecked")
            Map<String, Object> row = (Map<String, Object>) value;
            String name = (String) row.get("path");
            String digest = (String) row.get("new_sha256");
            long bytes = (long) row.get("new_bytes");
            File restored = SaveImportArchive.child(parent, name);
            // Files already holding the new content are skipped, so recovery interrupted midway
            // can be run again and continue.
            if (matches(restored, bytes, digest, disk, UNINTERRUPTED)) {
                continue;
            }
            // The temp file sits in the target directory so the rename stays on one filesystem;
            // copy verifies it before the rename.
            File temp = new File(parent, ".ralbebex-rl-install-" + UUID.randomUUID());
            try {
                copy(new File(new File(active, "new"), name), temp, bytes, digest, disk, UNINTERRUPTED);
                disk.rename(temp, restored);
                disk.syncDirectory(parent);
            } finally {
                // Removes the temp file if the rename did not consume it; a failed delete throws,
                // replacing any earlier exception.
                if (temp.exists() && !temp.delete()) {
                    throw new IOException("恢复临时文件清理失败。");
                }
            }
            if (!matches(restored, bytes, digest, disk, UNINTERRUPTED)) {
                throw new IOException("恢复后的存档校验失败。");
            }
        }
        // The second check confirms every target now holds its new content before the transaction
        // is closed.
        verifyState(parent, active, rows, disk, UNINTERRUPTED);
        File completed = new File(root, "ralbebex-rl-restore-completed-" + id);
        requireAbsent(completed);
        // Renaming away the active directory marks the transaction done, so a later recover
        // returns null.
        disk.rename(active, completed);
        disk.syncDirectory(root);
        return completed.getAbsolutePath();
    }

    /**
     * Accepts 1 to 2048 rows; names are compared in lower case, so two entries differing only in
     * case count as duplicates.
     */
    private static void validateRows(List<Object> value) throws IOException {
        if (value.isEmpty() || value.size() > SaveSnapshot.MAX_FILES) {
            throw new IOException("恢复记录数量无效。");
        }
        Set<String> names = new HashSet<>();
        long oldTotal = 0;
        long newTotal = 0;
        for (Object item : value) {
            if (!(item instanceof Map)) {
                throw new IOException("恢复记录无效。");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> row = (Map<String, Object>) item;
            Object name = row.get("path");
            Object previous = row.get("old_sha256");
            Object next = row.get("new_sha256");
            if (!(name instanceof String) || !SaveImportArchive.supported((String) name)
                    || !names.add(((String) name).toLowerCase(Locale.ROOT))
                    || !(next instanceof String) || !((String) next).matches("[0-9a-f]{64}")
                    || !(previous == null || previous instanceof String && ((String) previous).matches("[0-9a-f]{64}"))) {
                throw new IOException("恢复名称或哈希无效。");
            }
            long previousBytes = size(row.get("old_bytes"));
            long nextBytes = size(row.get("new_bytes"));
            // A null old digest requires zero old bytes, and the old and new totals may each reach
            // at most 64 MiB, checked by subtraction to avoid overflow.
            if (previous == null && previousBytes != 0
                    || oldTotal > SaveSnapshot.MAX_TOTAL_BYTES - previousBytes
                    || newTotal > SaveSnapshot.MAX_TOTAL_BYTES - nextBytes) {
                throw new IOException("恢复记录大小无效。");
            }
            oldTotal += previousBytes;
            newTotal += nextBytes;
        }
    }

    /**
     * Only a Long from 0 to 16 MiB is accepted; any other type, such as Integer or Double, is
     * rejected.
     */
    private static long size(Object value) throws IOException {
        if (value instanceof Long && (long) value >= 0L && (long) value <= SaveSnapshot.MAX_FILE_BYTES) {
            return (long) value;
        }
        throw new IOException("恢复文件大小无效。");
    }

    /**
     * The casts below rely on the rows having already passed validateRows.
     */
    private static void verifyState(File target, File transaction, List<Object> rows,
            SaveImportTransaction.Disk disk, SaveSnapshot.Cancellation cancellation) throws IOException {
        File replacements = new File(transaction, "new");
        File previous = new File(transaction, "old");
        SaveImportArchive.directory(replacements);
        SaveImportArchive.directory(previous);
        for (Object value : rows) {
            cancellation.check();
            @SuppressWarnings("unchecked")
            Map<String, Object> row = (Map<String, Object>) value;
            String name = (String) row.get("path");
            String newDigest = (String) row.get("new_sha256");
            String oldDigest = (String) row.get("old_sha256");
            long newBytes = (long) row.get("new_bytes");
            long oldBytes = (long) row.get("old_bytes");
            if (!matches(SaveImportArchive.child(replacements, name), newBytes, newDigest, disk, cancellation)) {
                throw new IOException("新存档副本已改变，保留恢复现场。");
            }
            File backup = SaveImportArchive.child(previous, name);
            if (oldDigest == null) {
                requireAbsent(backup);
            } else if (!matches(backup, oldBytes, oldDigest, disk, cancellation)) {
                throw new IOException("原存档副本已改变，保留恢复现场。");
            }
            File restored = SaveImportArchive.child(target, name);
            // A target already holding the new content needs no further check; otherwise it must
            // be absent when there was no original, or match the original.
            if (matches(restored, newBytes, newDigest, disk, cancellation)) {
                continue;
            }
            if (oldDigest == null) {
                requireAbsent(restored);
            } else if (!matches(restored, oldBytes, oldDigest, disk, cancellation)) {
                throw new IOException("存档与恢复记录不一致，保留现场并阻止游戏启动。");
            }
        }
    }

    /**
     * A missing path returns false, unless it is reached through a link, in which case
     * requireAbsent throws.
     */
    private static boolean matches(File path, long bytes, String digest, SaveImportTransaction.Disk disk,
            SaveSnapshot.Cancellation cancellation) throws IOException {
        if (!path.exists()) {
            requireAbsent(path);
            return false;
        }
        // Type and length are checked before the costlier hash.
        return path.isFile() && path.length() == bytes && hash(path, bytes, disk, cancellation).equals(digest);
    }

    /**
     * The file must yield exactly the expected byte count. Example: with bytes = 100, reads of 64
     * and then 40 fail because 40 exceeds the 36 remaining.
     */
    private static String hash(File path, long bytes, SaveImportTransaction.Disk disk,
            SaveSnapshot.Cancellation cancellation) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
        long observed = 0;
        try (InputStream input = disk.read(path)) {
            byte[] buffer = new byte[65_536];
            for (int read; (read = input.read(buffer)) != -1;) {
                cancellation.check();
                // A zero-length read is also treated as invalid rather than retried.
                if (read == 0 || read > bytes - observed) {
                    throw new IOException("恢复文件读取长度无效。");
                }
                observed += read;
                digest.update(buffer, 0, read);
            }
        }
        if (observed != bytes) {
            throw new IOException("恢复文件读取不完整。");
        }
        StringBuilder value = new StringBuilder();
        for (byte item : digest.digest()) {
            // Two lowercase hex characters per byte give 64 characters, the form validateRows
            // demands.
            value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return value.toString();
    }

    /**
     * Writes a new file, syncs it, then rereads it through Disk and compares its hash with the
     * expected digest.
     */
    private static void copy(File source, File target, long bytes, String digest, SaveImportTransaction.Disk disk,
            SaveSnapshot.Cancellation cancellation) throws IOException {
        // createNewFile fails when the target already exists, so copy never overwrites a file.
        if (!target.createNewFile()) {
            throw new IOException("恢复目标已存在。");
        }
        long observed = 0;
        try (InputStream input = disk.read(source); FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65_536];
            for (int read; (read = input.read(buffer)) != -1;) {
                cancellation.check();
                if (read == 0 || read > bytes - observed) {
                    throw new IOException("恢复副本读取长度无效。");
                }
                observed += read;
                output.write(buffer, 0, read);
            }
            if (observed != bytes) {
                throw new IOException("恢复副本读取不完整。");
            }
            // Synced before the verifying reread, so the hash is taken from data that has been
            // flushed to disk.
            output.getFD().sync();
        }
        if (!hash(target, bytes, disk, cancellation).equals(digest)) {
            throw new IOException("恢复副本校验失败。");
        }
    }

    /**
     * Throws when the path exists, or when its absolute and canonical forms differ, as when a link
     * or a ".." element lies along it.
     */
    private static void requireAbsent(File path) throws IOException {
        if (path.exists() || !path.getAbsoluteFile().equals(path.getCanonicalFile())) {
            throw new IOException("恢复位置已存在或含链接。");
        }
    }
}
