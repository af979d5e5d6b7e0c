/*
 * Rules of GameWorkload: which engine a game folder holds, and when an Unreal launcher is swapped
 * for its Win64 shipping executable.
 */
package org.ralbebex.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GameWorkloadTest {
    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** A minimal x86-64 PE32+ executable image followed by the given UTF-16LE text. */
    static byte[] pe64(String text) {
        byte[] wide = text.getBytes(StandardCharsets.UTF_16LE);
        // 0x60 bytes of headers, then the text; all other bytes stay zero.
        ByteBuffer image = ByteBuffer.allocate(0x60 + wide.length).order(ByteOrder.LITTLE_ENDIAN);
        // Per the PE format: MZ at 0, e_lfanew at 0x3c pointing to the PE signature at 0x40,
        // machine AMD64 at 0x44, characteristics EXECUTABLE_IMAGE at 0x56, and optional-header
        // magic 0x20b (PE32+) at 0x58.
        image.put(0, (byte) 'M').put(1, (byte) 'Z').putInt(0x3c, 0x40).putInt(0x40, 0x4550)
                .putShort(0x44, (short) 0x8664).putShort(0x56, (short) 2).putShort(0x58, (short) 0x20b);
        // The absolute puts did not move the position, so it is set explicitly for the text to
        // start at 0x60.
        image.position(0x60);
        image.put(wide);
        return image.array();
    }

    private File file(File root, String path, byte[] data) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    @Test public void detectsEnginesInOrder() throws Exception {
        File root = temp.newFolder();
        // Two bytes, MZ, are enough for a file to be detected as native.
        file(root, "game.exe", new byte[]{'M', 'Z'});
        assertEquals("native", GameWorkload.detect(root, "game.exe"));
        // An empty Managed directory is not enough; Unity Mono needs Assembly-CSharp.dll in it.
        new File(root, "game_Data/Managed").mkdirs();
        assertEquals("native", GameWorkload.detect(root, "game.exe"));
        file(root, "game_Data/Managed/Assembly-CSharp.dll", new byte[1]);
        assertEquals("unity-mono", GameWorkload.detect(root, "game.exe"));
        // GameAssembly.dll at the root takes precedence over the Mono assembly.
        file(root, "GameAssembly.dll", new byte[1]);
        assertEquals("unity-aot", GameWorkload.detect(root, "game.exe"));
        // An Unreal shipping executable chosen directly, with the project at the root.
        file(root, "Binaries/Win64/Foo-Win64-Shipping.exe", new byte[1]);
        // A shipping executable with no Content folder beside its Binaries stays native.
        assertEquals("native", GameWorkload.detect(root, "Binaries/Win64/Foo-Win64-Shipping.exe"));
        new File(root, "Content").mkdirs();
        assertEquals("unreal", GameWorkload.detect(root, "Binaries/Win64/Foo-Win64-Shipping.exe"));
        // Escaping, absolute, backslash, missing and non-executable paths all throw IOException.
        for (String path : new String[]{"../game.exe", "/game.exe", "a\\game.exe", "missing.exe", "GameAssembly.dll"})
            assertThrows(IOException.class, () -> GameWorkload.detect(root, path));
    }

    @Test public void launcherIsSwappedOnlyForItsVerifiedShippingEntry() throws Exception {
        File root = temp.newFolder();
        String shipping = "Foo/Binaries/Win64/Foo-Win64-Shipping.exe";
        String strings = "BootstrapPackagedGame-Win64-Shipping.exe\0vcruntime140_1.dll\0";
        file(root, shipping, pe64(""));
        new File(root, "Foo/Content").mkdirs();
        file(root, "Foo.exe", pe64(strings + shipping.replace('/', '\\') + "\0Foo\0"));
        assertEquals("unreal", GameWorkload.detect(root, "Foo.exe"));
        // The swap happens only when the workload is unreal; with native the launcher is kept.
        assertEquals(shipping, GameWorkload.launchEntry(root, "Foo.exe", "unreal"));
        assertEquals("Foo.exe", GameWorkload.launchEntry(root, "Foo.exe", "native"));
        // The target named twice, or a 32-bit shipping file, keeps the launcher.
        String twice = shipping.replace('/', '\\') + "\0";
        // The shipping path named twice makes the target ambiguous, so the launcher is kept.
        file(root, "Foo.exe", pe64(strings + twice + twice + "Foo\0"));
        assertEquals("Foo.exe", GameWorkload.launchEntry(root, "Foo.exe", "unreal"));
        // The single-mention launcher is restored so that only the 32-bit shipping file decides
        // the next result.
        file(root, "Foo.exe", pe64(strings + shipping.replace('/', '\\') + "\0Foo\0"));
        byte[] image = pe64("");
        // The little-endian machine field becomes 0x014c, the i386 value, making the shipping file
        // 32-bit.
        image[0x44] = 0x4c;
        image[0x45] = 0x01;
        file(root, shipping, image);
        assertEquals("Foo.exe", GameWorkload.launchEntry(root, "Foo.exe", "unreal"));
    }
}
