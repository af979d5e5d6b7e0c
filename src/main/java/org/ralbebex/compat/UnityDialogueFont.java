/*
 * A CJK fallback font for the dialogue of a translated Unity game running in the container.
 * requested tells, for the two Unity workloads only, whether the game's dialogue text (the text
 * files under <Game>_Data/StreamingAssets) holds CJK characters, which the Windows fonts of the
 * container cannot draw. prepare with translated true copies the handed-in system font into the
 * container's Windows font folder and adds font substitutes in the container's system.reg, so the
 * names Unity falls back to (and UI_ALIAS, see UnityTextResources) resolve to that font; a receipt
 * in filesDir, keyed by container id, records exactly the file and lines it added. prepare with
 * translated false removes exactly those and then the receipt. Everything is local file work.
 */
package org.ralbebex.compat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

final class UnityDialogueFont {
    /**
     * Stands in for "Arial" in Unity's built-in UI font, and has its length, so the serialized
     * data keeps its layout; it is substituted to the fallback font like the names below.
     */
    static final String UI_ALIAS = "RbCjk";
    /** Font names a Unity game asks Windows for when its own font lacks a glyph. */
    private static final String[] SUBSTITUTED = {
            "Arial Unicode MS", "Microsoft YaHei", "SimSun", "MS Gothic", "Malgun Gothic", UI_ALIAS,
    };
    private static final String SECTION =
            "[Software\\\\Microsoft\\\\Windows NT\\\\CurrentVersion\\\\FontSubstitutes]";
    private static final String HEADER = "WINE REGISTRY Version 2";
    /** Bounds of the dialogue scan: at most 256 files, 1 MiB read from each, 4 folders deep. */
    private static final int SCAN_FILES = 256;
    private static final int SCAN_BYTES = 1 << 20;
    private static final int SCAN_DEPTH = 4;

    private final File rootDirectory;
    private final int containerId;
    private final boolean translated;
    private final File systemFont;

    UnityDialogueFont(File rootDirectory, int containerId, boolean translated, File systemFont) {
        this.rootDirectory = rootDirectory;
        this.containerId = containerId;
        this.translated = translated;
        this.systemFont = systemFont;
    }

    /** True only for unity-aot and unity-mono games whose dialogue text files hold CJK text. */
    static boolean requested(File gameDirectory, File gameExecutable, String workload) throws IOException {
        if (!GameWorkload.UNITY_AOT.equals(workload) && !GameWorkload.UNITY_MONO.equals(workload))
            return false;
        String name = gameExecutable.getName();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".exe")) return false;
        File dialogue = new File(gameExecutable.getParentFile(),
                name.substring(0, name.length() - 4) + "_Data/StreamingAssets");
        if (!dialogue.isDirectory()) return false;
        try (Stream<Path> files = Files.walk(dialogue.toPath(), SCAN_DEPTH)) {
            Iterator<Path> iterator = files.filter(Files::isRegularFile)
                    .filter(UnityDialogueFont::textFile).limit(SCAN_FILES).iterator();
            while (iterator.hasNext()) {
                if (cjk(iterator.next())) return true;
            }
        }
        return false;
    }

    private static boolean textFile(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".txt") || name.endsWith(".json") || name.endsWith(".csv")
                || name.endsWith(".xml") || name.endsWith(".tsv");
    }

    /** Reads the first MiB as UTF-8 and looks for kana, hangul or CJK ideographs. */
    private static boolean cjk(Path path) throws IOException {
        byte[] head;
        try (InputStream input = Files.newInputStream(path)) {
            head = input.readNBytes(SCAN_BYTES);
        }
        String text = new String(head, StandardCharsets.UTF_8);
        for (int index = 0; index < text.length(); index++) {
            Character.UnicodeScript script = Character.UnicodeScript.of(text.charAt(index));
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA
                    || script == Character.UnicodeScript.HANGUL) return true;
        }
        return false;
    }

    static boolean hasReceipt(File filesDir, int containerId) {
        return receipt(filesDir, containerId).isFile();
    }

    /** Whether this container holds the fallback font now. */
    boolean isInstalled() {
        return hasReceipt(rootDirectory, containerId);
    }

    private static File receipt(File filesDir, int containerId) {
        return new File(filesDir, "unity-font-" + containerId + ".receipt");
    }

    /** Returns true when it changed the container, false when there was nothing to do. */
    boolean prepare() throws IOException {
        File receipt = receipt(rootDirectory, containerId);
        if (!translated) {
            if (!receipt.isFile()) return false;
            remove(receipt);
            return true;
        }
        if (receipt.isFile()) return false;
        if (!systemFont.isFile()) throw new IOException("系统 CJK 字体缺失：" + systemFont);
        String family = familyName(systemFont);
        File home = new File(rootDirectory, "imagefs/home/xuser-" + containerId);
        if (!home.isDirectory()) throw new IOException("兼容容器不存在：" + containerId);
        File fonts = new File(home, ".wine/drive_c/windows/Fonts");
        File font = new File(fonts, systemFont.getName());
        File registry = new File(home, ".wine/system.reg");
        List<String> lines = registry.isFile()
                ? new ArrayList<>(Files.readAllLines(registry.toPath(), StandardCharsets.UTF_8))
                : new ArrayList<>(List.of(HEADER, ""));
        List<String> record = new ArrayList<>();
        record.add("1");
        if (!registry.isFile()) record.add("created-registry");
        if (!font.exists()) record.add("font=" + systemFont.getName());
        int section = -1;
        for (int index = 0; index < lines.size() && section < 0; index++)
            if (lines.get(index).regionMatches(true, 0, SECTION, 0, SECTION.length())) section = index;
        if (section < 0) {
            lines.add("");
            lines.add(SECTION);
            section = lines.size() - 1;
            record.add("section");
        }
        int end = section + 1;
        while (end < lines.size() && !lines.get(end).startsWith("[")) end++;
        List<String> existing = lines.subList(section + 1, end);
        List<String> added = new ArrayList<>();
        for (String name : SUBSTITUTED) {
            String prefix = "\"" + name + "\"=";
            boolean present = false;
            for (String line : existing) present |= line.regionMatches(true, 0, prefix, 0, prefix.length());
            if (!present) added.add(prefix + "\"" + family + "\"");
        }
        for (String line : added) record.add("line=" + line);
        // The receipt is written first, so an interrupted install can still be removed.
        write(receipt, String.join("\n", record) + "\n");
        if (!font.exists()) {
            Files.createDirectories(fonts.toPath());
            File partial = new File(fonts, font.getName() + ".partial");
            Files.copy(systemFont.toPath(), partial.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(partial.toPath(), font.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        lines.addAll(section + 1, added);
        write(registry, String.join("\n", lines) + "\n");
        return true;
    }

    /** Undoes what the receipt records, tolerating parts that are already gone. */
    private void remove(File receipt) throws IOException {
        List<String> record = Files.readAllLines(receipt.toPath(), StandardCharsets.UTF_8);
        if (record.isEmpty() || !"1".equals(record.get(0))) throw new IOException("字体回执格式无效");
        File home = new File(rootDirectory, "imagefs/home/xuser-" + containerId);
        File registry = new File(home, ".wine/system.reg");
        if (registry.isFile()) {
            List<String> lines = new ArrayList<>(Files.readAllLines(registry.toPath(), StandardCharsets.UTF_8));
            for (String entry : record)
                if (entry.startsWith("line=")) lines.remove(entry.substring(5));
            if (record.contains("section")) {
                int section = lines.indexOf(SECTION);
                // The section goes only when nothing else was put in it since, along with the
                // blank line added before it.
                if (section >= 0 && (section + 1 == lines.size() || lines.get(section + 1).startsWith("["))) {
                    lines.remove(section);
                    if (section > 0 && lines.get(section - 1).isEmpty()) lines.remove(section - 1);
                }
            }
            if (record.contains("created-registry") && lines.equals(List.of(HEADER, "")))
                Files.delete(registry.toPath());
            else
                write(registry, String.join("\n", lines) + "\n");
        }
        for (String entry : record)
            if (entry.startsWith("font=")) Files.deleteIfExists(
                    new File(home, ".wine/drive_c/windows/Fonts/" + entry.substring(5)).toPath());
        Files.delete(receipt.toPath());
    }

    /** Writes through a temporary file in the same folder and renames it over the target. */
    static void write(File target, String text) throws IOException {
        write(target, text.getBytes(StandardCharsets.UTF_8));
    }

    static void write(File target, byte[] bytes) throws IOException {
        File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        Files.createDirectories(target.getParentFile().toPath());
        Files.write(temporary.toPath(), bytes);
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * The family name (name id 1) of a TrueType or OpenType font, or of the first font of a .ttc
     * collection; the Windows English name is preferred, then any Windows name, then a Mac one.
     */
    static String familyName(File font) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(font, "r")) {
            long base = 0;
            if (file.readInt() == 0x74746366) { // "ttcf"
                file.readInt();
                if (file.readInt() < 1) throw new IOException("字体集合为空：" + font);
                base = file.readInt() & 0xffffffffL;
            }
            file.seek(base + 4);
            int tables = file.readUnsignedShort();
            for (int table = 0; table < tables; table++) {
                file.seek(base + 12 + 16L * table);
                if (file.readInt() != 0x6e616d65) continue; // "name"
                file.readInt();
                long offset = file.readInt() & 0xffffffffL;
                file.seek(offset + 2);
                int count = file.readUnsignedShort();
                long strings = offset + file.readUnsignedShort();
                String best = null;
                int bestRank = 0;
                for (int index = 0; index < count; index++) {
                    file.seek(offset + 6 + 12L * index);
                    int platform = file.readUnsignedShort();
                    file.readUnsignedShort();
                    int language = file.readUnsignedShort();
                    int id = file.readUnsignedShort();
                    int length = file.readUnsignedShort();
                    int start = file.readUnsignedShort();
                    int rank = id != 1 ? 0 : platform == 3 ? (language == 0x409 ? 3 : 2) : platform == 1 ? 1 : 0;
                    if (rank <= bestRank) continue;
                    byte[] bytes = new byte[length];
                    file.seek(strings + start);
                    file.readFully(bytes);
                    best = new String(bytes, platform == 3 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
                    bestRank = rank;
                }
                if (best != null && !best.isEmpty()) return best;
            }
        }
        throw new IOException("无法读取字体名称：" + font);
    }
}
