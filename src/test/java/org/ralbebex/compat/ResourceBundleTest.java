/*
 * Rules of the deploy step: ResourceBundle's manifest checks and .vnresources reading, and the
 * refusals EmbeddedResources makes for a zip that does not match the manifest.
 */
package org.ralbebex.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceBundleTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The manifest total used below is the sum of these two lengths, 5 + 3 = 8 bytes.
     */
    private static final byte[] EXE = "MZexe".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] DAT = "dat".getBytes(StandardCharsets.US_ASCII);

    /**
     * Builds a manifest entry whose size and lowercase hex SHA-256 match the given bytes exactly.
     */
    static ResourceBundle.Entry entry(String path, byte[] data) throws Exception {
        return new ResourceBundle.Entry(path, data.length,
                ResourceBundle.hex(MessageDigest.getInstance("SHA-256").digest(data)));
    }

    private List<ResourceBundle.Entry> game() throws Exception {
        return Arrays.asList(entry("game.exe", EXE), entry("data/game.dat", DAT));
    }

    /**
     * Returns the message of the IOException the action throws, and fails if it throws none.
     */
    private static String failure(ThrowingRunnable run) {
        return assertThrows(IOException.class, run::run).getMessage();
    }

    /**
     * Lambdas for these calls throw checked exceptions, which java.lang.Runnable cannot declare.
     */
    interface ThrowingRunnable { void run() throws Exception; }

    @Test public void validateRefusesUnsafeDuplicateAndMalformedEntries() throws Exception {
        File destination = temp.newFolder();
        // validate returns the manifest's byte total, 5 + 3 = 8 for the two game files.
        assertEquals(8L, ResourceBundle.validate(destination, game()));
        // Each path is refused: empty, absolute, backslash, drive prefix, newline, bare dot or
        // dot-dot, and paths that climb above the destination.
        for (String path : new String[]{"", "/a", "a\\b", "c:a", "a\nb", ".", "..", "../a", "a/../../b"})
            failure(() -> ResourceBundle.validate(destination, Collections.singletonList(entry(path, EXE))));
        // "a/./b" normalises to "a/b", so the two entries collide and are reported as duplicates.
        assertEquals("资源目录表含重复路径", failure(() -> ResourceBundle.validate(destination,
                Arrays.asList(entry("a/b", EXE), entry("a/./b", DAT)))));
        String sha = entry("a", EXE).sha256;
        // A negative size, an uppercase digest and a 63-character digest are each refused as an
        // invalid manifest.
        for (ResourceBundle.Entry bad : new ResourceBundle.Entry[]{new ResourceBundle.Entry("a", -1, sha),
                new ResourceBundle.Entry("a", 5, sha.toUpperCase()), new ResourceBundle.Entry("a", 5, sha.substring(1))})
            assertEquals("资源目录表无效", failure(() -> ResourceBundle.validate(destination, Collections.singletonList(bad))));
        // Sizes whose sum overflows a long are caught rather than wrapping to a small total.
        assertEquals("资源目录表无效", failure(() -> ResourceBundle.validate(destination, Arrays.asList(
                new ResourceBundle.Entry("a", Long.MAX_VALUE, sha), new ResourceBundle.Entry("b", 1, sha)))));
    }

    @Test public void extractChecksEveryFileAndTheBundleEnd() throws Exception {
        File destination = temp.newFolder();
        List<long[]> updates = new ArrayList<>();
        // The bundle is the files' bytes laid end to end in manifest order with no headers, so the
        // stream is EXE followed by DAT.
        ResourceBundle.extract(new ByteArrayInputStream(concat(EXE, DAT)), destination, game(),
                (done, total) -> updates.add(new long[]{done, total}));
        assertArrayEquals(EXE, Files.readAllBytes(new File(destination, "game.exe").toPath()));
        assertArrayEquals(DAT, Files.readAllBytes(new File(destination, "data/game.dat").toPath()));
        // Progress starts at zero done and ends at the full 8 bytes, each paired with the total.
        assertArrayEquals(new long[]{0, 8}, updates.get(0));
        assertArrayEquals(new long[]{8, 8}, updates.get(updates.size() - 1));
        // A stream ending early, one byte too long, or the right length with a changed byte each
        // gets its own message.
        assertEquals("资源文件不完整", extractFresh(concat(EXE, "da".getBytes())));
        assertEquals("资源文件含多余数据", extractFresh(concat(EXE, DAT, new byte[1])));
        assertEquals("资源完整性校验失败", extractFresh(concat("MZexf".getBytes(), DAT)));
        // An existing file is never overwritten.
        assertEquals("拒绝覆盖已有游戏文件", failure(() -> ResourceBundle.extract(
                new ByteArrayInputStream(concat(EXE, DAT)), destination, game(), null)));
        assertArrayEquals(EXE, Files.readAllBytes(new File(destination, "game.exe").toPath()));
    }

    /**
     * Uses a new folder each time so the overwrite refusal cannot mask the failure being checked.
     */
    private String extractFresh(byte[] bundle) throws Exception {
        File destination = temp.newFolder();
        return failure(() -> ResourceBundle.extract(new ByteArrayInputStream(bundle), destination, game(), null));
    }

    @Test public void embeddedZipMustMatchTheManifest() throws Exception {
        assertEquals("资源缺失", unzip(new Object[]{"game.exe", EXE}));
        assertEquals("资源目录表不匹配", unzip(new Object[]{"game.exe", EXE, "data/game.dat", DAT, "extra", DAT}));
        // A directory entry counts as a member the manifest does not list, so it is refused even
        // alongside game.exe.
        assertEquals("资源目录表不匹配", unzip(new Object[]{"data/", new byte[0], "game.exe", EXE}));
        // A member longer than its manifest size is refused as oversized.
        assertEquals("资源大小超出目录表", unzip(new Object[]{"game.exe", concat(EXE, EXE)}));
        // A member shorter than its manifest size is reported as an integrity failure, not as
        // missing.
        assertEquals("资源完整性校验失败", unzip(new Object[]{"game.exe", "MZ".getBytes()}));
    }

    /**
     * The array alternates member names and their contents, so it is read in pairs.
     */
    private String unzip(Object[] files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < files.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) files[i]));
                zip.write((byte[]) files[i + 1]);
            }
        }
        File destination = temp.newFolder();
        return failure(() -> EmbeddedResources.extract(new ByteArrayInputStream(out.toByteArray()),
                destination, game(), null));
    }

    /**
     * Joins the parts in order into one array, as the bundle layout expects.
     */
    static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }
}
