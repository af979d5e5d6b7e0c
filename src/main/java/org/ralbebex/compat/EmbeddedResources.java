/*
 * Unpacks a zip stream into a destination directory, accepting exactly the entries that a
 * ResourceBundle manifest lists. The total that ResourceBundle.validate returns drives progress
 * updates. Each zip entry must match a manifest path not yet used, is written into a newly created
 * file, and is checked for size and SHA-256 while it streams. Any extra, duplicate, directory,
 * oversized, corrupt or missing entry ends the run with an IOException, and files already written
 * are left in place.
 */
package org.ralbebex.compat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class EmbeddedResources {
    public static void extract(InputStream input, File destination,
            List<ResourceBundle.Entry> entries,
            ResourceBundle.Progress progress) throws Exception {
        long total = ResourceBundle.validate(destination, entries);
        Map<String, ResourceBundle.Entry> expected = new HashMap<>();
        // Entries are keyed by path and removed once matched, so a second zip entry with the same
        // name finds nothing and fails.
        for (ResourceBundle.Entry entry : entries) expected.put(entry.path, entry);
        try (ZipInputStream zip = new ZipInputStream(input)) {
            if (progress != null) progress.update(0, total);
            long done = 0;
            byte[] buffer = new byte[1024 * 1024];
            for (ZipEntry zipEntry; (zipEntry = zip.getNextEntry()) != null;) {
                if (progress != null) progress.update(done, total);
                ResourceBundle.Entry item = expected.remove(zipEntry.getName());
                if (item == null || zipEntry.isDirectory()) {
                    throw new IOException("资源目录表不匹配");
                }
                File file = ResourceBundle.child(destination, item.path);
                // Missing parent directories are created. It fails only when they neither exist
                // nor can be made.
                if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                    throw new IOException("无法创建资源目录");
                }
                // createNewFile returns false when the file already exists, so existing files are
                // never overwritten.
                if (!file.createNewFile()) throw new IOException("拒绝覆盖已有游戏文件");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long bytes = 0;
                try (OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // covers one entry.
                    for (int count; (count = zip.read(buffer)) != -1;) {
                        if (count == 0) continue;
                        bytes += count;
                        // Size is checked before writing, so an oversized entry stops at the first
                        // chunk that passes the manifest's byte count.
                        if (bytes > item.bytes) throw new IOException("资源大小超出目录表");
                        output.write(buffer, 0, count);
                        digest.update(buffer, 0, count);
                        done += count;
                        if (progress != null) progress.update(done, total);
                    }
                }
                // Both checks are needed: a short entry can pass the running size check but must
                // still match the exact byte count and hash.
                if (bytes != item.bytes || !ResourceBundle.hex(digest.digest()).equals(item.sha256)) {
                    throw new IOException("资源完整性校验失败");
                }
            }
            // Any manifest entry still unclaimed means the archive lacked it.
            if (!expected.isEmpty()) throw new IOException("资源缺失");
            if (progress != null) progress.update(done, total);
        }
    }
}
