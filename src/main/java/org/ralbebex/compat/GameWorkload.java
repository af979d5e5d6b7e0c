/*
 * Classifies a game folder by probing the files around the chosen executable in a fixed order: an
 * Unreal shipping executable itself, then an Unreal launcher beside its Binaries folder, then a
 * Unity IL2CPP build, then a Unity Mono build, and finally native. Every lookup goes through
 * child, which matches names case-insensitively and rejects anything whose canonical path leaves
 * the game root. launchEntry later uses the detected workload to swap an Unreal launcher for its
 * Win64 shipping executable. It makes the swap only after win64 has checked the PE headers of both
 * files.
 */
package org.ralbebex.compat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/** Detects the game engine from the executable chosen by the user. */
public final class GameWorkload {
    public static final String NATIVE = "native";
    public static final String UNREAL = "unreal";
    public static final String UNITY_MONO = "unity-mono";
    public static final String UNITY_AOT = "unity-aot";

    private GameWorkload() {}

    public static String detect(File gameRoot, String exePath) throws IOException {
        // The path must be relative and use forward slashes. The canonical check below then
        // rejects ../ escapes, symlinks that lead out of the root, and the root itself.
        if (exePath == null || exePath.isEmpty() || exePath.startsWith("/") || exePath.indexOf('\\') >= 0)
            throw new IOException("游戏 EXE 路径无效");
        File root = gameRoot.getCanonicalFile();
        File main = new File(root, exePath).getCanonicalFile();
        if (!main.getPath().startsWith(root.getPath() + File.separator) || !main.isFile())
            throw new IOException("游戏 EXE 缺失或路径无效");
        String name = main.getName();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".exe")) throw new IOException("游戏 EXE 路径无效");
        File baseDir = main.getParentFile();
        if (unrealPlayer(baseDir, name, root)) return UNREAL;

        // Strips the four-character extension: Game.exe gives the base Game, which is probed as
        // Game/Binaries/Win64/Game-Win64-Shipping.exe and as Game_Data.
        String base = name.substring(0, name.length() - 4);
        File unreal = child(baseDir, base, root);
        if (unreal != null && unreal.isDirectory()) {
            File binaries = child(unreal, "Binaries", root);
            if (binaries != null && binaries.isDirectory()) {
                for (String platform : new String[]{"Win64", "Win32"}) {
                    File dir = child(binaries, platform, root);
                    String shipping = base + "-" + platform + "-Shipping.exe";
                    File shippingExe = dir == null ? null : child(dir, shipping, root);
                    if (shippingExe != null && shippingExe.isFile()
                            && unrealPlayer(dir, shipping, root)) return UNREAL;
                }
            }
        }

        File data = child(baseDir, base + "_Data", root);
        if (data != null && data.isDirectory()) {
            // GameAssembly.dll is checked before any Mono folder, so a build that has both is
            // reported as unity-aot.
            File gameAssembly = child(baseDir, "GameAssembly.dll", root);
            if (gameAssembly != null && gameAssembly.isFile()) return UNITY_AOT;
            for (File monoRoot : new File[]{baseDir, data})
                for (String mono : new String[]{"MonoBleedingEdge", "Mono"}) {
                    File runtime = child(monoRoot, mono, root);
                    if (runtime != null && runtime.isDirectory()) return UNITY_MONO;
                }
            // Even without a Mono runtime folder, Managed/Assembly-CSharp.dll alone still marks a
            // Mono build.
            File managed = child(data, "Managed", root);
            File assembly = managed == null || !managed.isDirectory()
                    ? null : child(managed, "Assembly-CSharp.dll", root);
            if (assembly != null && assembly.isFile()) return UNITY_MONO;
        }
        return NATIVE;
    }

    /** Redirects an Unreal bootstrap executable to its Win64 shipping executable when both
     *  are verified 64-bit PE files under the game root and the bootstrap references
     *  exactly that target; otherwise returns the staged executable unchanged. */
    static String launchEntry(File gameRoot, String stagedExe, String workload) {
        if (!UNREAL.equals(workload)
                || stagedExe == null || !stagedExe.matches("[^/\\\\:]+\\.[eE][xX][eE]")) return stagedExe;
        String title = stagedExe.substring(0, stagedExe.length() - 4);
        if (title.equals(".") || title.equals("..") || title.endsWith(".") || title.endsWith(" "))
            return stagedExe;
        // For Foo.exe the target is Foo/Binaries/Win64/Foo-Win64-Shipping.exe.
        String target = title + "/Binaries/Win64/" + title + "-Win64-Shipping.exe";
        try {
            File root = gameRoot.getCanonicalFile();
            File launcher = new File(root, stagedExe), exe = new File(root, target);
            // Each path must already equal its canonical form, so a symlink or a redundant
            // component anywhere in it falls back to the staged executable.
            if (!launcher.equals(launcher.getCanonicalFile()) || !exe.equals(exe.getCanonicalFile())
                    || !exe.isFile() || !launcher.isFile()
                    || !unrealPlayer(exe.getParentFile(), exe.getName(), root)) return stagedExe;
            try (RandomAccessFile launcherFile = new RandomAccessFile(launcher, "r")) {
                // The launcher is capped at 1 MiB before it is read whole, and it must pass the PE
                // check itself.
                if (launcherFile.length() > 1024 * 1024L || !win64(launcherFile)) return stagedExe;
                byte[] bytes = new byte[(int) launcherFile.length()];
                launcherFile.seek(0);
                launcherFile.readFully(bytes);
                // The bytes are decoded as UTF-16LE, so the checks find wide-character strings.
                // Each string must end in a NUL, the backslash form of the target must appear
                // exactly once, and the title must follow it directly.
                String text = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                        .asCharBuffer().toString();
                String windowsTarget = target.replace('/', '\\') + '\0';
                if (!text.contains("BootstrapPackagedGame-Win64-Shipping.exe\0")
                        || !text.contains("vcruntime140_1.dll\0")
                        || !text.contains(windowsTarget + title + '\0')
                        || text.indexOf(windowsTarget) != text.lastIndexOf(windowsTarget)) return stagedExe;
            }
            try (RandomAccessFile target64 = new RandomAccessFile(exe, "r")) {
                return win64(target64) ? target : stagedExe;
            }
        } catch (IOException | SecurityException ignored) {
            return stagedExe;
        }
    }

    /** Accepts only an x86-64 PE32+ executable image that is not a DLL. */
    private static boolean win64(RandomAccessFile file) throws IOException {
        // RandomAccessFile reads big-endian, so the little-endian PE fields are either reversed
        // with reverseBytes or compared in byte-swapped form.
        if (file.readUnsignedShort() != 0x4d5a) return false;
        file.seek(0x3cL);
        int off = Integer.reverseBytes(file.readInt());
        // The header offset must leave room for the 26 bytes read from it: the 4-byte signature,
        // the machine field, the characteristics at off+22 and the optional-header magic at
        // off+24.
        if (off < 0x40 || off > file.length() - 26) return false;
        file.seek(off);
        if (file.readInt() != 0x50450000 || file.readUnsignedShort() != 0x6486) return false;
        file.seek(off + 22L);
        // The mask keeps the executable-image bit and the DLL bit; the result is 2 only when the
        // first is set and the second is clear.
        return (Short.reverseBytes(file.readShort()) & 0x2002) == 2
                && file.readUnsignedShort() == 0x0b02;
    }

    private static boolean unrealPlayer(File dir, String name, File root) throws IOException {
        String platform = dir.getName();
        // Requires the layout project/Binaries/platform, where platform is Win64 or Win32, a name
        // ending in -platform-Shipping.exe in any case, and a Content folder beside Binaries. The
        // project folder may be the root itself.
        if (!platform.equalsIgnoreCase("Win64") && !platform.equalsIgnoreCase("Win32")) return false;
        if (!name.toLowerCase(Locale.ROOT).endsWith("-" + platform.toLowerCase(Locale.ROOT) + "-shipping.exe"))
            return false;
        File binaries = dir.getParentFile();
        if (binaries == null || !binaries.getName().equalsIgnoreCase("Binaries")) return false;
        File unreal = binaries.getParentFile();
        if (unreal == null || !(unreal.getCanonicalPath().startsWith(root.getPath() + File.separator)
                || unreal.getCanonicalFile().equals(root))) return false;
        File content = child(unreal, "Content", root);
        return content != null && content.isDirectory();
    }

    /** Finds a child by case-insensitive name; returns null if it resolves outside the root. */
    static File child(File parent, String expected, File root) throws IOException {
        // listFiles gives null for a parent that is not a readable directory, and that counts as
        // not found. The first case-insensitive match wins; if it resolves outside the root, the
        // search stops with null and tries no other match.
        File[] children = parent.listFiles();
        if (children == null) return null;
        for (File child : children)
            if (child.getName().equalsIgnoreCase(expected)) {
                File canonical = child.getCanonicalFile();
                if (!canonical.getPath().startsWith(root.getPath() + File.separator)) return null;
                return canonical;
            }
        return null;
    }

}
