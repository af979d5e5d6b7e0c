/*
 * Reads a .vnresources bundle, the game files' bytes one after another in manifest order and
 * nothing else, into a destination directory. The manifest entries (path, byte count, SHA-256)
 * are validated first: every path must stay inside the destination, no path may repeat, and
 * sizes and digests must be well formed. Each file is created new, never overwritten, and its size
 * and SHA-256 are checked while it streams; a bundle that ends early or has bytes left over is
 * refused. Progress is reported with running totals, as EmbeddedResources does.
 */
package org.ralbebex.compat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ResourceBundle {
    private ResourceBundle() {}

    /** One manifest file: its relative path, exact size and lowercase hex SHA-256. */
    public static final class Entry {
        public final String path;
        public final long bytes;
        public final String sha256;

        public Entry(String path, long bytes, String sha256) {
            this.path = path;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    /** Receives running totals; throwing stops the extraction (GameActivity passes this::progress). */
    public interface Progress {
        void update(long done, long total) throws IOException;
    }

    /**
     * Returns the summed size. Example: entries "a.exe" (3 bytes) and "data/b.bin" (5 bytes) give
     * 8, while a second "a.exe", "../a.exe", a negative size or an upper-case digest throw.
     */
    public static long validate(File destination, List<Entry> entries) throws IOException {
        if (entries == null) throw new IOException("资源目录表无效");
        Set<String> seen = new HashSet<>();
        long total = 0L;
        for (Entry entry : entries) {
            if (entry == null || entry.path == null || entry.sha256 == null
                    || !entry.sha256.matches("[0-9a-f]{64}")
                    || entry.bytes < 0L || entry.bytes > Long.MAX_VALUE - total)
                throw new IOException("资源目录表无效");
            // Compared by canonical path, so "a/./b" repeats "a/b".
            if (!seen.add(child(destination, entry.path).getPath()))
                throw new IOException("资源目录表含重复路径");
            total += entry.bytes;
        }
        return total;
    }

    /**
     * The rules of GameActivity.safeChild: "bin/game.exe" resolves inside destination; empty,
     * absolute, backslash, colon and line-break paths, "." and "../x" throw.
     */
    public static File child(File destination, String path) throws IOException {
        return GameActivity.safeChild(destination, path);
    }

    /** Lowercase hex, two digits per byte: {0x0a, 0xff} gives "0aff". */
    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            text.append(Character.forDigit((value >> 4) & 0xf, 16))
                    .append(Character.forDigit(value & 0xf, 16));
        }
        return text.toString();
    }

    /**
     * Writes each entry from the next entry.bytes bytes of input. Files already written stay when
     * a later check fails; the caller's staging transaction removes them.
     */
    public static void extract(InputStream input, File destination, List<Entry> entries,
            Progress progress) throws Exception {
        long total = validate(destination, entries);
        if (progress != null) progress.update(0, total);
        long done = 0;
        byte[] buffer = new byte[1024 * 1024];
        for (Entry entry : entries) {
            File file = child(destination, entry.path);
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                throw new IOException("无法创建资源目录");
            }
            if (!file.createNewFile()) throw new IOException("拒绝覆盖已有游戏文件");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long remaining = entry.bytes;
            try (OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
                while (remaining > 0) {
                    int count = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (count < 0) throw new IOException("资源文件不完整");
                    output.write(buffer, 0, count);
                    digest.update(buffer, 0, count);
                    remaining -= count;
                    done += count;
                    if (progress != null) progress.update(done, total);
                }
            }
            if (!hex(digest.digest()).equals(entry.sha256)) throw new IOException("资源完整性校验失败");
        }
        // Any byte after the last file means the bundle does not belong to this manifest.
        if (input.read() != -1) throw new IOException("资源文件含多余数据");
        if (progress != null) progress.update(done, total);
    }
}
