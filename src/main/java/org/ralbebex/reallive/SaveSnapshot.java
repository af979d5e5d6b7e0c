/*
 * Builds a zip backup of RealLive save files in a cache directory. Sources are checked against
 * name, count and size limits, then sorted by name and streamed under saves/ with a SHA-256 per
 * file. A JSON manifest listing each path, byte count and digest follows as the last entry. The
 * lease and cancellation hook are polled before and during every copy, and checkUnchanged is
 * called during validation, around each copy and once more at the end, so any change aborts the
 * backup. On failure the partial zip is deleted and the error rethrown; on success the caller
 * receives the finished file.
 */
package org.ralbebex.reallive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class SaveSnapshot {
    /**
     * Limits: at most 2048 files, each at most 16 MiB, and at most 64 MiB in total.
     */
    static final int MAX_FILES = 2048;
    static final long MAX_FILE_BYTES = 16L * 1024 * 1024;
    static final long MAX_TOTAL_BYTES = 64L * 1024 * 1024;

    private SaveSnapshot() {}

    static boolean supported(String name) {
        // Accepts names such as save000.sav.gz or save1234.sav.gz, which need at least three
        // digits, plus global.sav.gz, all within 255 characters.
        return name.length() <= 255 && (name.matches("save[0-9]{3,}\\.sav\\.gz") || name.equals("global.sav.gz"));
    }

    static File create(SaveAccess.Lease access, List<Source> entries, File cacheDir, String packageName,
                       Cancellation cancellation) throws Exception {
        access.check();
        // The package name is written into the manifest without escaping, so it must be a dotted
        // identifier with at least two segments, such as org.example.
        if (!packageName.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+")) throw new IOException("Invalid package identity");
        File directory = cacheDir.getCanonicalFile();
        if (!directory.isDirectory()) throw new IOException("Invalid snapshot cache");
        if (entries.isEmpty()) throw new IOException("没有找到RealLive 标准存档。");
        if (entries.size() > MAX_FILES) throw new IOException("存档文件数量超过上限。");
        List<Source> sources = new ArrayList<>(entries);
        // Sorting gives a fixed entry and manifest order, and the name set below then rejects
        // duplicates.
        Collections.sort(sources, (left, right) -> left.name().compareTo(right.name()));
        Set<String> names = new HashSet<>();
        long total = 0;
        for (Source source : sources) {
            // The total test is written as total > MAX_TOTAL_BYTES - bytes so the sum never
            // overflows; with 60 MiB already counted, a 5 MiB file fails because 60 > 64 - 5.
            if (!supported(source.name()) || !names.add(source.name())
                    || source.bytes() < 0 || source.bytes() > MAX_FILE_BYTES || total > MAX_TOTAL_BYTES - source.bytes())
                throw new IOException("存档目录表无效或超过大小上限。");
            total += source.bytes();
            source.checkUnchanged();
        }
        // Require 8 MiB of headroom beyond the raw save sizes.
        if (directory.getUsableSpace() < total + 8L * 1024 * 1024) throw new IOException("没有足够空间生成存档备份。");
        File output = File.createTempFile("ralbebex-rl-export-", ".zip", directory);
        try {
            StringBuilder manifest = new StringBuilder();
            manifest.append("{\"schema_version\":1,\"engine\":\"reallive\",\"scope\":\"standard-single-regname\",")
                    .append("\"package\":\"").append(packageName).append("\",\"files\":[");
            try (FileOutputStream fileOutput = new FileOutputStream(output);
                 ZipOutputStream zip = new ZipOutputStream(fileOutput)) {
                byte[] buffer = new byte[65536];
                for (int index = 0; index < sources.size(); index++) {
                    access.check();
                    cancellation.check();
                    Source source = sources.get(index);
                    source.checkUnchanged();
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    ZipEntry entry = new ZipEntry("saves/" + source.name());
                    // A fixed entry time keeps the time of the backup out of the archive entries.
                    entry.setTime(0);
                    zip.putNextEntry(entry);
                    long copied;
                    try (InputStream input = source.open()) {
                        copied = 0;
                        // Each read is bounded by the declared size: a chunk that would push
                        // copied past bytes() throws, so a file that grew fails, and one that
                        // shrank is caught by the equality check after the loop.
                        for (int read; copied <= source.bytes() && (read = input.read(buffer)) != -1;) {
                            cancellation.check();
                            access.check();
                            // A zero-length read is skipped without counting or writing anything.
                            if (read == 0) continue;
                            if (read > source.bytes() - copied) throw new IOException("存档在备份过程中改变。");
                            copied += read;
                            zip.write(buffer, 0, read);
                            digest.update(buffer, 0, read);
                        }
                    }
                    if (copied != source.bytes()) throw new IOException("存档读取不完整。");
                    source.checkUnchanged();
                    zip.closeEntry();
                    // A comma goes before every entry except the first, which keeps the JSON array
                    // valid.
                    if (index > 0) manifest.append(',');
                    manifest.append("{\"path\":\"").append(source.name()).append("\",\"bytes\":").append(copied)
                            .append(",\"sha256\":\"").append(hex(digest.digest())).append("\"}");
                }
                access.check();
                cancellation.check();
                // Every source is checked again after all copies finish, so a file changed after
                // its own copy still aborts the backup.
                for (Source source : sources) source.checkUnchanged();
                manifest.append("]}\n");
                zip.putNextEntry(new ZipEntry("ralbebex-save-backup.json"));
                zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                zip.finish();
                zip.flush();
                // Syncing the descriptor pushes the finished zip to storage before the file is
                // returned.
                fileOutput.getFD().sync();
            }
            return output;
        } catch (Throwable failure) {
            // Throwable is caught, so errors as well as exceptions delete the partial zip before
            // propagating.
            if (output.exists()) output.delete();
            throw failure;
        }
    }

    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        // Masking with 0xff maps negative bytes to 0 to 255, so the byte 0xAB prints as ab instead
        // of a sign-extended value.
        for (byte item : value) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }

    interface Cancellation { void check() throws IOException; }

    /**
     * A save file with a declared size; open must deliver exactly that many bytes, and
     * checkUnchanged is called repeatedly so that a throw can abort the backup.
     */
    interface Source {
        String name();
        long bytes();
        InputStream open() throws IOException;
        void checkUnchanged() throws IOException;
    }
}
