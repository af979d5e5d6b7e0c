/*
 * Takes a user-chosen save backup stream and turns it into a verified staging directory of save
 * files for one application. The stream is copied to a temporary ZIP, and the ZIP's raw central
 * directory is checked before `ZipFile` opens it. Member names are then matched against a JSON
 * manifest that declares each save's path, size and SHA-256, and every declared save is extracted
 * into a fresh directory with each of those values checked. The temporary ZIP is always deleted.
 * On success the staging directory passes to a `Prepared`, which can re-verify it and later delete
 * it.
 */
package org.ralbebex.reallive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class SaveImportArchive {
    /**
     * The only member allowed outside `saves/`. Besides it, the archive may hold nothing but
     * declared saves.
     */
    private static final String MANIFEST = "ralbebex-save-backup.json";
    /**
     * 68 MiB cap on the raw archive copy. It sits just above the 64 MiB total that `parseManifest`
     * allows the extracted saves.
     */
    static final long MAX_ZIP_BYTES = 68L * 1024 * 1024;
    private SaveImportArchive() {}
    static Prepared prepare(InputStream backup, File internalTemp, String app,
                            SaveSnapshot.Cancellation cancellation) throws IOException {
        // The application id needs at least two dot-separated identifier segments, so "a.b" passes
        // and "a" or "a..b" fails.
        if (!app.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+"))
            throw new IOException("无效应用标识。");
        // Canonicalised first, so `directory` and later `child` checks compare against an
        // already-resolved parent.
        internalTemp = internalTemp.getCanonicalFile();
        directory(internalTemp);
        File archive = File.createTempFile("ralbebex-rl-selected-", ".zip", internalTemp);
        File stageDirectory = null;
        Prepared prepared;
        // Set only after the staged copy is re-verified. The finally block uses it to decide
        // whether the stage directory must be torn down.
        boolean done = false;
        try {
            copyArchive(backup, archive, cancellation);
            // The raw directory checks run before `ZipFile` parses the archive, so links,
            // encrypted members and multi-disk layouts never reach extraction.
            validateCentralDirectory(archive, cancellation);
            List<Item> items;
            long expected = 0;
            try (ZipFile zip = new ZipFile(archive)) {
                // The lower-case set rejects names that differ only by case, such as "saves/A.sav"
                // next to "saves/a.sav", which could collide on a case-insensitive filesystem.
                Set<String> names = new HashSet<>(), lower = new HashSet<>();
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    cancellation.check();
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (entry.isDirectory() || !names.add(name) || !lower.add(name.toLowerCase(Locale.ROOT)))
                        throw new IOException("备份有重复或目录成员。");
                    if (name.equals(MANIFEST))
                        continue;
                    // `substring(6)` drops the six characters of "saves/". Subfolders or
                    // unsupported names anywhere else are rejected.
                    if (!name.startsWith("saves/") || !supported(name.substring(6)))
                        throw new IOException("备份包含非标准存档成员。");
                }
                ZipEntry manifestEntry = zip.getEntry(MANIFEST);
                byte[] manifest;
                if (manifestEntry == null)
                    throw new IOException("缺少备份清单。");
                try (InputStream in = zip.getInputStream(manifestEntry)) {
                    manifest = SaveJson.read(in, 2 * 1024 * 1024, cancellation);
                }
                CRC32 crc = new CRC32();
                crc.update(manifest);
                // The bytes read must match both the size and the CRC recorded in the ZIP
                // directory for the manifest.
                if (manifest.length != manifestEntry.getSize() || crc.getValue() != manifestEntry.getCrc())
                    throw new IOException("备份清单长度或校验失败。");
                items = parseManifest(manifest, app);
                // Every member except the manifest must be a declared save.
                if (names.size() != items.size() + 1)
                    throw new IOException("备份目录与清单不一致。");
                for (Item item : items) {
                    if (!names.contains("saves/" + item.name)) throw new IOException("缺少声明的存档。");
                    expected += item.bytes;
                }
                // 8 MiB headroom beyond the declared total. For example, 10 MiB of saves requires
                // 18 MiB of usable space.
                long reserve = 8L * 1024 * 1024;
                if (internalTemp.getUsableSpace() < expected + reserve) throw new IOException("导入暂存空间不足。");
                // The random name plus `mkdir`, which fails if the directory already exists, keeps
                // each import in a directory it created itself.
                stageDirectory = new File(internalTemp, "ralbebex-rl-import-" + UUID.randomUUID());
                if (!stageDirectory.mkdir()) throw new IOException("无法创建独立导入目录。");
                for (Item item : items) { cancellation.check(); extract(zip, item, stageDirectory, cancellation); }
            }
            prepared = new Prepared(stageDirectory, items, expected);
            // Re-hashes every staged file, so the result only ever leaves this method after it has
            // been verified twice.
            prepared.check(cancellation);
            done = true;
        } finally {
            // The copied archive is removed on both success and failure. `deleteOnExit` is the
            // fallback if removal fails now.
            if (!archive.delete() && archive.exists())
                archive.deleteOnExit();
            // On success the stage belongs to the returned `Prepared`, so it is removed here only
            // on failure.
            if (!done && stageDirectory != null)
                removeStage(stageDirectory);
        }
        return prepared;
    }
    private static void copyArchive(InputStream input, File target, SaveSnapshot.Cancellation cancellation)
            throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        try (FileOutputStream out = new FileOutputStream(target)) {
            while (true) {
                int read = input.read(buffer);
                if (read == -1) break;
                cancellation.check();
                // Writing the bound as `read > MAX_ZIP_BYTES - total` avoids overflow in `total +
                // read`. A zero-length read is treated as a stalled stream rather than looped on.
                if (read == 0 || read > MAX_ZIP_BYTES - total)
                    throw new IOException("备份文件超过上限或读取没有进展。");
                total += read;
                out.write(buffer, 0, read);
            }
            cancellation.check();
            // Flushes the copy to storage before it is validated and parsed.
            out.getFD().sync();
        }
    }
    private static List<Item> parseManifest(byte[] data, String app) throws IOException {
        Object parsed = SaveJson.parse(data);
        if (!(parsed instanceof Map))
            throw new IOException("备份清单应为对象。");
        Map<?, ?> manifest = (Map<?, ?>) parsed;
        // `schema_version` must equal a boxed `Long` of 1, so a parsed value of any other numeric
        // type fails the check.
        if (!Long.valueOf(1L).equals(manifest.get("schema_version")) || !"reallive".equals(manifest.get("engine"))
                || !"standard-single-regname".equals(manifest.get("scope")) || !app.equals(manifest.get("package"))
                || !(manifest.get("files") instanceof List))
            throw new IOException("备份版本、引擎、范围或应用标识不匹配。");
        List<?> entries = (List<?>) manifest.get("files");
        // Allows 1 to 2048 saves, which together with the manifest matches the 2049-entry cap in
        // `validateCentralDirectory`.
        if (entries.isEmpty() || entries.size() > SaveSnapshot.MAX_FILES)
            throw new IOException("备份文件数量超过上限。");
        List<Item> items = new ArrayList<>();
        Set<String> names = new HashSet<>();
        long total = 0;
        for (Object value : entries) {
            if (!(value instanceof Map))
                throw new IOException("无效备份文件记录。");
            Map<?, ?> row = (Map<?, ?>) value;
            Object nameValue = row.get("path"), sizeValue = row.get("bytes"), hashValue = row.get("sha256");
            // Paths must be supported names and unique ignoring case. `bytes` must be a `Long`,
            // and the hash must be 64 lower-case hex characters, the form produced by `hex`.
            if (!(nameValue instanceof String) || !supported((String) nameValue)
                    || !names.add(((String) nameValue).toLowerCase(Locale.ROOT))
                    || !(sizeValue instanceof Long) || !(hashValue instanceof String)
                    || !((String) hashValue).matches("[0-9a-f]{64}"))
                throw new IOException("无效或重复的存档记录。");
            long size = (Long) sizeValue;
            // Caps each file at 16 MiB and the running total at 64 MiB, again using subtraction to
            // avoid overflow. With 60 MiB already counted, a 5 MiB file fails because 60 > 64 − 5
            // = 59.
            if (size < 0 || size > SaveSnapshot.MAX_FILE_BYTES || total > SaveSnapshot.MAX_TOTAL_BYTES - size)
                throw new IOException("备份展开大小超过上限。");
            total += size;
            items.add(new Item((String) nameValue, size, (String) hashValue));
        }
        return items;
    }
    /**
     * Streams one declared save into the stage, computing SHA-256 and CRC32 while copying.
     */
    private static void extract(ZipFile zip, Item item, File stageDirectory,
                                SaveSnapshot.Cancellation cancellation) throws IOException {
        ZipEntry entry = zip.getEntry("saves/" + item.name);
        // The ZIP's recorded size must already equal the manifest size before any data is read.
        if (entry == null || entry.getSize() != item.bytes)
            throw new IOException("存档大小与清单不符。");
        File target = child(stageDirectory, item.name);
        // `createNewFile` refuses to reuse an existing path, so two items can never write the same
        // staged file.
        if (!target.createNewFile())
            throw new IOException("暂存文件已存在。");
        MessageDigest digest = sha256();
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[65536];
        try (InputStream input = zip.getInputStream(entry);
             FileOutputStream out = new FileOutputStream(target)) {
            long total = 0;
            while (true) {
                int read = input.read(buffer);
                if (read == -1) break;
                cancellation.check();
                // Stops as soon as the inflated data would exceed the declared size, instead of
                // writing the excess and checking afterwards.
                if (read == 0 || read > item.bytes - total)
                    throw new IOException("存档展开长度无效。");
                total += read;
                digest.update(buffer, 0, read);
                crc.update(buffer, 0, read);
                out.write(buffer, 0, read);
            }
            // A short stream, a hash mismatch or a CRC mismatch with the ZIP directory all reject
            // the file.
            if (total != item.bytes || !hex(digest.digest()).equals(item.sha256)
                    || crc.getValue() != entry.getCrc())
                throw new IOException("存档长度、哈希或CRC不匹配。");
            out.getFD().sync();
        }
    }
    /**
     * Adds a 255-character limit on top of the `SaveSnapshot` name rule.
     */
    static boolean supported(String name) { return name.length() <= 255 && SaveSnapshot.supported(name); }
    /**
     * Builds a path for a save name and rejects it if the canonical form differs from the absolute
     * one, for example when an existing symbolic link sits at that name.
     */
    static File child(File directory, String name) throws IOException {
        if (!supported(name)) throw new IOException("非标准存档名称。");
        File file = new File(directory, name);
        if (!file.getAbsoluteFile().equals(file.getCanonicalFile()))
            throw new IOException("存档链接被拒绝。");
        return file;
    }
    /**
     * Requires an existing directory whose absolute path is already canonical.
     */
    static void directory(File file) throws IOException {
        if (!file.getAbsoluteFile().equals(file.getCanonicalFile()) || !file.isDirectory())
            throw new IOException("无效导入目录。");
    }
    /**
     * Hashes a file to lower-case hex and fails once more than `maxBytes` have been read.
     */
    static String hash(File file, long maxBytes, SaveSnapshot.Cancellation cancellation) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; long total = 0;
            while (true) {
                int read = input.read(buffer);
                if (read == -1) break;
                cancellation.check();
                if (read == 0 || read > maxBytes - total)
                    throw new IOException("文件长度超过限制。");
                total += read;
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }
    /**
     * Deletes only regular files with supported names directly in the stage. Any other entry or
     * failed delete throws and leaves the directory in place.
     */
    private static void removeStage(File stage) throws IOException {
        directory(stage);
        File[] files = stage.listFiles();
        if (files == null)
            throw new IOException("无法清理导入暂存目录。");
        for (File file : files) {
            if (!supported(file.getName()) || !file.equals(child(stage, file.getName()))
                    || !file.isFile() || !file.delete())
                throw new IOException("导入暂存文件清理失败。");
        }
        if (!stage.delete())
            throw new IOException("导入暂存目录清理失败。");
    }
    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }
    /**
     * Two lower-case hex digits per byte, so a SHA-256 digest yields 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }
    private static void validateCentralDirectory(File file, SaveSnapshot.Cancellation cancellation)
            throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length(), eocd = -1;
            // Search backwards for the end-of-central-directory record whose comment ends exactly at EOF.
            for (long offset = length - 22; offset >= Math.max(0, length - 65557); offset--) {
                raf.seek(offset);
                if (readU32(raf) == 0x06054b50) {
                    raf.seek(offset + 20);
                    // The comment length sits at offset 20 of the record, so a signature found
                    // inside a comment is skipped unless its length lands exactly at EOF.
                    if (offset + 22 + readU16(raf) == length) {
                        eocd = offset;
                        break;
                    }
                }
            }
            if (eocd < 0)
                throw new IOException("缺少ZIP结束记录。");
            raf.seek(eocd + 4);
            // In order: this disk number, the central directory's disk, entries on this disk, then
            // total entries.
            int disk = readU16(raf), cdDisk = readU16(raf), diskEntries = readU16(raf);
            int entries = readU16(raf);
            long cdSize = readU32(raf), cdOffset = readU32(raf);
            // Between 2 and 2049 members means the manifest plus 1 to 2048 saves. The directory
            // must end exactly where the end record begins.
            if (disk != 0 || cdDisk != 0 || diskEntries != entries || entries < 2
                    || entries > 2049 || cdOffset + cdSize != eocd)
                throw new IOException("ZIP布局或成员数量不受支持。");
            raf.seek(cdOffset);
            for (int index = 0; index < entries; index++) {
                cancellation.check();
                long start = raf.getFilePointer();
                if (readU32(raf) != 0x02014b50)
                    throw new IOException("ZIP目录损坏。");
                // Skips version-made-by and version-needed.
                readU16(raf);
                readU16(raf);
                int flags = readU16(raf), method = readU16(raf);
                // Flag bit 0 marks encryption. Only stored (0) and deflate (8) are accepted.
                if ((flags & 1) != 0 || (method != 0 && method != 8))
                    throw new IOException("加密或压缩方法不受支持。");
                // Offset 28 holds the name length, followed by the extra length, comment length,
                // disk start, internal attributes, external attributes and local header offset.
                raf.seek(start + 28);
                int nameLength = readU16(raf), extraLength = readU16(raf), commentLength = readU16(raf);
                int startDisk = readU16(raf); readU16(raf);
                long attributes = readU32(raf), localHeaderOffset = readU32(raf);
                // Unix file type from the external attributes: only unset or regular files are allowed.
                int type = (int) ((attributes >>> 16) & 0xF000L);
                // Each local header must start before the central directory.
                if (startDisk != 0 || localHeaderOffset >= cdOffset || (type != 0 && type != 0x8000))
                    throw new IOException("链接、特殊或分卷成员被拒绝。");
                // 46 is the fixed central header size, followed by the variable name, extra and
                // comment fields.
                long next = start + 46 + nameLength + extraLength + commentLength;
                if (next > eocd)
                    throw new IOException("ZIP目录越界。");
                raf.seek(next);
            }
            // Walking every header must land exactly on the end record, which confirms the
            // declared entry count and directory size agree.
            if (raf.getFilePointer() != eocd)
                throw new IOException("ZIP目录大小不匹配。");
        }
    }
    /**
     * Little-endian, as ZIP fields are stored.
     */
    private static int readU16(RandomAccessFile raf) throws IOException {
        int a = raf.readUnsignedByte(), b = raf.readUnsignedByte(); return a | (b << 8);
    }
    private static long readU32(RandomAccessFile raf) throws IOException {
        return readU16(raf) | ((long) readU16(raf) << 16);
    }
    /**
     * One manifest record: staged file name, expected length and expected lower-case SHA-256.
     */
    static final class Item {
        final String name;
        final long bytes;
        final String sha256;
        Item(String name, long bytes, String sha256) {
            this.name = name;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }
    /**
     * Owns a verified staging directory until `close` removes it.
     */
    static final class Prepared implements AutoCloseable {
        final File directory;
        final List<Item> items;
        final long bytes;
        private boolean closed;
        Prepared(File directory, List<Item> items, long bytes) {
            this.directory = directory;
            // Copied into an unmodifiable list so later changes to the caller's list cannot alter
            // what `check` verifies.
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
            this.bytes = bytes;
        }
        /**
         * Re-verifies the stage: same directory, exactly one file per item, and matching lengths
         * and hashes.
         */
        void check(SaveSnapshot.Cancellation cancellation) throws IOException {
            if (closed) throw new IOException("导入快照已释放。");
            directory(directory);
            File[] files = directory.listFiles();
            // A file count equal to the item count, combined with the per-item checks, means no
            // extra files have appeared.
            if (files == null || files.length != items.size())
                throw new IOException("导入暂存目录已改变。");
            for (Item item : items) {
                cancellation.check();
                File file = child(directory, item.name);
                if (!file.isFile() || file.length() != item.bytes
                        || !hash(file, item.bytes, cancellation).equals(item.sha256))
                    throw new IOException("导入快照已改变。");
            }
        }
        /**
         * Safe to call repeatedly. If `removeStage` throws, `closed` stays false and a later call
         * retries.
         */
        @Override public void close() throws IOException {
            if (!closed) {
                removeStage(directory);
                closed = true;
            }
        }
    }
}
