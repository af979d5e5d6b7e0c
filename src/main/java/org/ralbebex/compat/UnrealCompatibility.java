/*
 * The Unreal anti-aliasing workaround: the game's own Engine.ini turns the engine's default
 * anti-aliasing off. The file is the one the engine reads for the project the launch entry names,
 * under the container user's AppData:
 * .wine/drive_c/users/xuser/AppData/Local/<Project>/Saved/Config/WindowsNoEditor/Engine.ini
 * (Windows/ when that folder exists, as Unreal 5 names it). prepare adds its own block of lines at
 * the end, or with enabled false removes that block, keeping every other line as it was; a block
 * already present (or already absent) leaves the file untouched.
 */
package org.ralbebex.compat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UnrealCompatibility {
    /** "Foo/Binaries/Win64/Foo-Win64-Shipping.exe" names the project Foo. */
    private static final Pattern SHIPPING =
            Pattern.compile("(?:.*/)?([A-Za-z0-9_]+)-Win(?:64|32)-Shipping\\.exe", Pattern.CASE_INSENSITIVE);
    private static final List<String> BLOCK = Arrays.asList(
            "; RalbeBex Unreal AA workaround",
            "[SystemSettings]",
            "r.DefaultFeature.AntiAliasing=0",
            "r.PostProcessAAQuality=0");

    private UnrealCompatibility() {}

    /** An entry that is not an Unreal shipping executable of the game leaves everything alone. */
    static void prepare(File containerHome, File gameDirectory, String launchEntry, boolean enabled)
            throws IOException {
        Matcher matcher = SHIPPING.matcher(launchEntry == null ? "" : launchEntry);
        if (!matcher.matches() || !new File(gameDirectory, launchEntry).isFile()) return;
        File config = new File(containerHome, ".wine/drive_c/users/xuser/AppData/Local/"
                + matcher.group(1) + "/Saved/Config");
        File engine = new File(new File(config, new File(config, "Windows").isDirectory()
                ? "Windows" : "WindowsNoEditor"), "Engine.ini");
        // ISO-8859-1 maps every byte to one char, so untouched lines keep their exact bytes.
        String text = engine.isFile()
                ? new String(Files.readAllBytes(engine.toPath()), StandardCharsets.ISO_8859_1) : "";
        String newline = text.contains("\r\n") || text.isEmpty() ? "\r\n" : "\n";
        List<String> lines = new ArrayList<>(text.isEmpty()
                ? Collections.emptyList() : Arrays.asList(text.split("\r?\n", -1)));
        // A final line break leaves one empty element after the split; it is restored on write.
        boolean trailing = !lines.isEmpty() && lines.get(lines.size() - 1).isEmpty();
        if (trailing) lines.remove(lines.size() - 1);
        int at = Collections.indexOfSubList(lines, BLOCK);
        if (enabled == (at >= 0)) return;
        if (enabled) lines.addAll(BLOCK);
        else lines.subList(at, at + BLOCK.size()).clear();
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            output.append(lines.get(i));
            if (i < lines.size() - 1 || trailing || enabled) output.append(newline);
        }
        if (!engine.getParentFile().isDirectory() && !engine.getParentFile().mkdirs())
            throw new IOException("无法创建 Unreal 配置目录");
        Files.write(engine.toPath(), output.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
