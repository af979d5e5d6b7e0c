/*
 * Points the UI text of a translated Unity game at the CJK fallback font. Unity's built-in UI font
 * lives in <Game>_Data/Resources/unity default resources and asks Windows for "Arial", which has
 * no CJK glyphs; prepare(true, font) rewrites each serialized "Arial" name there (a 4-byte length
 * 5, then the name) to UnityDialogueFont.UI_ALIAS, which the installed font substitutes answer.
 * The names keep their length, so the file keeps its layout. Before the deployed file changes,
 * unity-text-<sha>.map in filesDir records the changed offsets and the digest of the changed file;
 * prepare(false, font) uses it to put every "Arial" back, checks the original digest and removes
 * the map. A file that matches neither digest is left alone with an IOException.
 */
package org.ralbebex.compat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class UnityTextResources {
    private static final byte[] ARIAL = {5, 0, 0, 0, 'A', 'r', 'i', 'a', 'l'};
    /** Larger files are refused rather than read whole; Unity's built-in resources are a few MiB. */
    private static final long MAX_BYTES = 64L << 20;

    private final File rootDirectory;
    private final String resourceId;
    private final String resourceDigest;

    UnityTextResources(File rootDirectory, String resourceId, String resourceDigest) {
        this.rootDirectory = rootDirectory;
        this.resourceId = resourceId;
        this.resourceDigest = resourceDigest;
    }

    /**
     * The path, relative to the game folder with forward slashes as in files.json, of the built-in
     * resources beside the executable, e.g. "Game_Data/Resources/unity default resources"; null
     * when the game has none.
     */
    static String path(File gameDirectory, File gameExecutable) throws IOException {
        String name = gameExecutable.getName();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".exe")) return null;
        File file = new File(gameExecutable.getParentFile(),
                name.substring(0, name.length() - 4) + "_Data/Resources/unity default resources");
        if (!file.isFile()) return null;
        String root = gameDirectory.getCanonicalPath() + File.separator;
        String path = file.getCanonicalPath();
        if (!path.startsWith(root)) return null;
        return path.substring(root.length()).replace(File.separatorChar, '/');
    }

    private File map() {
        return new File(rootDirectory, "unity-text-" + resourceDigest + ".map");
    }

    /**
     * With translated, applies the alias once, and only while the fallback font is installed;
     * without, undoes an applied map.
     */
    void prepare(boolean translated, UnityDialogueFont font) throws IOException {
        File map = map();
        File file = new File(new File(rootDirectory, "ralbebex-game"), resourceId);
        if (translated) {
            if (map.isFile() || font == null || !font.isInstalled()) return;
            byte[] bytes = read(file);
            if (!resourceDigest.equals(sha256(bytes))) throw new IOException("Unity 界面资源与部署清单不一致");
            List<String> offsets = new ArrayList<>();
            byte[] alias = UnityDialogueFont.UI_ALIAS.getBytes(StandardCharsets.US_ASCII);
            for (int at = 0; at + ARIAL.length <= bytes.length; at++) {
                if (!matches(bytes, at, ARIAL)) continue;
                System.arraycopy(alias, 0, bytes, at + 4, alias.length);
                offsets.add(Integer.toString(at));
                at += ARIAL.length - 1;
            }
            if (offsets.isEmpty()) return;
            UnityDialogueFont.write(map, "1\n" + sha256(bytes) + "\n" + String.join(" ", offsets) + "\n");
            UnityDialogueFont.write(file, bytes);
            return;
        }
        if (!map.isFile()) return;
        List<String> record = Files.readAllLines(map.toPath(), StandardCharsets.UTF_8);
        if (record.size() < 3 || !"1".equals(record.get(0))) throw new IOException("Unity 界面资源记录无效");
        byte[] bytes = read(file);
        String digest = sha256(bytes);
        if (!digest.equals(resourceDigest)) {
            if (!digest.equals(record.get(1))) throw new IOException("Unity 界面资源已被改动，未能还原");
            for (String offset : record.get(2).trim().split(" ")) {
                int at = Integer.parseInt(offset);
                System.arraycopy(ARIAL, 4, bytes, at + 4, ARIAL.length - 4);
            }
            if (!resourceDigest.equals(sha256(bytes))) throw new IOException("Unity 界面资源还原校验失败");
            UnityDialogueFont.write(file, bytes);
        }
        Files.delete(map.toPath());
    }

    private static boolean matches(byte[] bytes, int at, byte[] pattern) {
        for (int index = 0; index < pattern.length; index++)
            if (bytes[at + index] != pattern[index]) return false;
        return true;
    }

    private static byte[] read(File file) throws IOException {
        if (!file.isFile() || file.length() > MAX_BYTES) throw new IOException("Unity 界面资源缺失或过大：" + file.getName());
        return Files.readAllBytes(file.toPath());
    }

    private static String sha256(byte[] bytes) throws IOException {
        return ComponentPayloadRefresh.sha256(new java.io.ByteArrayInputStream(bytes));
    }
}
