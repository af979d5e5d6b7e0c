/*
 * Builds replacement scenario scripts from an edited translation catalog and serves them in place
 * of the packaged game files. The constructor loads the catalog shipped in the assets as the
 * reference, then restores any previously saved catalog and its enabled flag from app storage.
 * render checks a candidate against that reference, splices each entry's translation into the
 * hashed source script, and yields a map from script path to bytes, which becomes the overlay that
 * resource answers from. install and disable persist state through save under a lock shared by
 * every instance, and the overlay is only swapped after the write succeeds.
 */
package org.ralbebex.runtime;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GameTranslations {
    /**
     * Called often during long reads, parses and writes; an implementation aborts the work by
     * throwing.
     */
    interface Monitor { void check() throws IOException; }

    /**
     * Byte cap for catalog input, 8 MiB, applied both to the packaged catalog and to stored or
     * installed ones.
     */
    private static final int MAX = 8 * 1024 * 1024;
    private static final String WORD = "[\\p{L}\\p{N}_]";
    /**
     * Matches backslash escapes, ${...} and {...} placeholders, printf-style %s/%d/%i/%f with
     * optional position and flags, and &name or &a.b; references. For "Hi {name}, %1$s" the token
     * list is ["{name}", "%1$s"].
     */
    private static final Pattern TOKENS = Pattern.compile(
            "\\\\.|\\$\\{[^{}\\r\\n]*\\}|\\{[^{}\\r\\n]*\\}|%(?:\\p{Nd}+\\$)?[-+#0 .\\p{Nd}]*[sdif]|&(?:[A-Za-z_]"
                    + WORD + "*\\.)*[A-Za-z_]" + WORD + "*;?");
    /**
     * Static, so two instances over the same files directory still serialize reads and writes of
     * the state file.
     */
    private static final Object STATE_LOCK = new Object();

    private final AssetManager assets;
    private final File directory;
    private final AtomicFile stored;
    private final byte[] originalCatalog;
    /**
     * Parsed reference catalog; null when the APK has no catalog, which makes available() false.
     */
    private final Map<String, Object> base;
    /**
     * Volatile so resource() on other threads sees a newly rendered map as soon as it is assigned;
     * always replaced whole, never mutated.
     */
    private volatile Map<String, byte[]> overlay = Collections.emptyMap();
    /**
     * Last catalog that rendered successfully, kept so disable can store it with the off flag.
     */
    private byte[] activeCatalog;
    private String warning;

    GameTranslations(Context ownerContext, Monitor monitor) throws Exception {
        assets = ownerContext.getAssets();
        directory = ownerContext.getFilesDir();
        stored = new AtomicFile(new File(directory, "ralbebex-translation-state"));
        byte[] catalog = null;
        try (InputStream input = assets.open("ralbebex-translation/catalog.json")) {
            catalog = readBounded(input, MAX, monitor);
        } catch (FileNotFoundException absent) {
            catalog = null;
        }
        originalCatalog = catalog;
        base = originalCatalog == null ? null : object(parse(originalCatalog));
        // With no packaged catalog the instance stays inert: no state is read and the overlay
        // stays empty.
        if (base == null) return;
        if (!"tyrano".equals(base.get("engine")) || !"tyrano-static-ks-v1".equals(base.get("profile"))) {
            throw new IOException("游戏内译文格式不支持");
        }
        synchronized (STATE_LOCK) {
            monitor.check();
            // AtomicFile may leave only its backup after an interrupted write, so either file
            // counts as saved state.
            if (!stored.getBaseFile().exists()
                    && !new File(stored.getBaseFile() + ".bak").exists()) return;
            try (InputStream input = stored.openRead()) {
                // First byte: '1' when the stored catalog is active, '0' when disabled.
                int state = input.read();
                if (state != '0' && state != '1') throw new IOException("译文状态无效");
                byte[] selected = readBounded(input, MAX, monitor);
                Map<String, byte[]> rendered = render(selected, monitor);
                activeCatalog = selected;
                if (state == '1') overlay = rendered;
            } catch (Exception rejected) {
                // An abort from the monitor stops the construction instead of counting as damage.
                monitor.check();
                warning = "原有译文与当前 APK 不匹配或已损坏，本次使用 APK 内资源。原译文文件已保留。";
            }
        }
    }

    boolean available() { return base != null; }
    String warning() { return warning; }
    /**
     * Returns a copy so callers cannot change the reference bytes.
     */
    byte[] catalog() { return originalCatalog == null ? null : originalCatalog.clone(); }

    byte[] resource(String path) {
        // Strips the five-character "game/" prefix, so "game/data/scenario/a.ks" looks up
        // "data/scenario/a.ks"; anything else gets null and falls back to the packaged file.
        return path.startsWith("game/") ? overlay.get(path.substring(5)) : null;
    }

    static byte[] readCatalog(InputStream input, Monitor monitor) throws IOException {
        return readBounded(input, MAX, monitor);
    }

    void install(byte[] selected, Monitor monitor) throws Exception {
        if (!available()) throw new IOException("此 APK 未包含游戏内译文目录");
        if (selected.length > MAX) throw new IOException("译文输入超过8MiB");
        // Rendering first means a catalog that fails validation is never written, and the overlay
        // is published only after the save succeeds.
        Map<String, byte[]> rendered = render(selected, monitor);
        save('1', selected, monitor);
        activeCatalog = selected;
        overlay = rendered;
    }

    void disable(Monitor monitor) throws Exception {
        // Keeps the catalog bytes with state '0' so a later start restores them as the active
        // catalog while serving nothing.
        if (activeCatalog != null) save('0', activeCatalog, monitor);
        overlay = Collections.emptyMap();
    }

    private void save(char state, byte[] catalog, Monitor monitor) throws Exception {
        synchronized (STATE_LOCK) {
            monitor.check();
            // Requires 80 MiB free, the 64 MiB reserve plus 16 MiB margin for the write.
            if (directory.getUsableSpace() < 64L * 1024L * 1024L + 16L * 1024L * 1024L) {
                throw new IOException("译文写入需保留64MiB及事务余量");
            }
            // Stored layout is one state byte followed by the raw catalog bytes, matching what the
            // constructor reads back.
            FileOutputStream output = stored.startWrite();
            try {
                output.write(state);
                output.write(catalog);
                monitor.check();
                output.getFD().sync();
                stored.finishWrite(output);
            } catch (Exception failed) {
                // Discards the partial write so the previous state file stays in place.
                stored.failWrite(output);
                throw failed;
            }
        }
    }

    private Map<String, byte[]> render(byte[] selected, Monitor monitor) throws Exception {
        Map<String, Object> candidate = object(parse(selected));
        // Top-level fields must match exactly, and every field except entries must equal the
        // reference, so only entries can differ.
        if (!candidate.keySet().equals(base.keySet())) throw new IOException("译文目录表字段不符");
        for (String key : base.keySet()) {
            if (!key.equals("entries") && !Objects.equals(base.get(key), candidate.get(key))) {
                throw new IOException("译文项目、来源或格式不匹配");
            }
        }
        List<?> originalEntries = array(base.get("entries"));
        List<?> selectedEntries = array(candidate.get("entries"));
        // Entries are compared by index, so order must be unchanged; within each entry only
        // translation may differ.
        if (selectedEntries.size() != originalEntries.size() || selectedEntries.size() > 50_000) {
            throw new IOException("译文条目数量不匹配");
        }

        // Groups entries per script in catalog order, which the reverse splice below relies on.
        Map<String, List<Map<String, Object>>> byFile = new LinkedHashMap<>();
        for (int index = 0; index < selectedEntries.size(); ++index) {
            monitor.check();
            Map<String, Object> selectedEntry = object(selectedEntries.get(index));
            Map<String, Object> originalEntry = object(originalEntries.get(index));
            if (!selectedEntry.keySet().equals(originalEntry.keySet())) {
                throw new IOException("译文条目字段不符");
            }
            for (String key : originalEntry.keySet()) {
                if (!key.equals("translation") && !Objects.equals(
                        selectedEntry.get(key), originalEntry.get(key))) {
                    throw new IOException("只能修改translation字段");
                }
            }
            validateText(selectedEntry);
            String fileName = string(selectedEntry.get("file"));
            List<Map<String, Object>> group = byFile.get(fileName);
            if (group == null) byFile.put(fileName, group = new ArrayList<>());
            group.add(selectedEntry);
        }

        Map<String, Object> fileHashes = object(base.get("files"));
        Map<String, byte[]> overrides = new LinkedHashMap<>();
        long totalBytes = 0L;
        for (Map.Entry<String, List<Map<String, Object>>> group : byFile.entrySet()) {
            monitor.check();
            String name = group.getKey();
            if (!name.startsWith("data/scenario/") || !name.toLowerCase(java.util.Locale.ROOT).endsWith(".ks")) {
                throw new IOException("译文资源路径无效");
            }
            // The -1 limit keeps empty trailing parts, so "data/scenario//a.ks" or a trailing
            // slash is rejected.
            for (String part : name.split("/", -1)) {
                if (part.isEmpty() || part.equals(".") || part.equals("..")
                        || part.indexOf('\\') >= 0 || part.indexOf(':') >= 0
                        || part.indexOf('\0') >= 0) throw new IOException("译文资源路径无效");
            }
            byte[] sourceBytes;
            try (InputStream input = assets.open("ralbebex-translation/source/" + name)) {
                sourceBytes = readBounded(input, 4 * 1024 * 1024, monitor);
            }
            String actual = hex(MessageDigest.getInstance("SHA-256").digest(sourceBytes));
            // Source hashes come from the reference files map as lowercase hex, the form hex()
            // produces.
            if (!actual.equals(fileHashes.get(name))) throw new IOException("APK内的译文来源不匹配");
            boolean bom = sourceBytes.length >= 3 && sourceBytes[0] == (byte) 0xef
                    && sourceBytes[1] == (byte) 0xbb && sourceBytes[2] == (byte) 0xbf;
            String text = utf8(sourceBytes);
            List<Map<String, Object>> items = group.getValue();
            // next is the upper bound for the entry being processed, starting at the script length
            // in code points. Entries must be ascending and non-overlapping: with [0,5) and [5,9)
            // in a 20-code-point script, the second sets next to 5 and the first passes, but a
            // first entry of [3,7) fails because 7 exceeds 5.
            int next = text.codePointCount(0, text.length());
            // Replace from the end so earlier code point positions stay valid.
            for (int item = items.size() - 1; item >= 0; --item) {
                monitor.check();
                Map<String, Object> change = items.get(item);
                int start = position(change.get("start"));
                int end = position(change.get("end"));
                if (start > end || end > next) throw new IOException("译文位置交叠或越界");
                next = start;
                int startOffset = text.offsetByCodePoints(0, start);
                int endOffset = text.offsetByCodePoints(0, end);
                if (!text.substring(startOffset, endOffset).equals(change.get("source"))) {
                    throw new IOException("译文原文位置不匹配");
                }
                String translated = string(change.get("translation"));
                // A blank translation leaves the source text in place.
                if (!strip(translated).isEmpty()) {
                    if ("attribute".equals(change.get("kind")) && "".equals(change.get("quote"))) {
                        // An unquoted attribute value gets double quotes so a translation with
                        // spaces stays one value; validateText already rejects '"' in such
                        // translations.
                        translated = "\"" + translated + "\"";
                    }
                    text = text.substring(0, startOffset) + translated + text.substring(endOffset);
                }
            }
            // Restores the byte order mark that utf8() dropped.
            byte[] output = ((bom ? "\uFEFF" : "") + text).getBytes(StandardCharsets.UTF_8);
            totalBytes += output.length;
            // Caps each rebuilt script at 4 MiB and all of them together at 32 MiB.
            if (output.length > 4 * 1024 * 1024 || totalBytes > 32L * 1024L * 1024L) {
                throw new IOException("译文场景超过大小上限");
            }
            overrides.put(name, output);
        }
        return Collections.unmodifiableMap(overrides);
    }

    private static void validateText(Map<String, Object> entry) throws Exception {
        String translation = string(entry.get("translation"));
        String stripped = strip(translation);
        // The length cap applies before the blank check, so even whitespace-only translations are
        // limited.
        if (translation.codePointCount(0, translation.length()) > 1_048_576) {
            throw new IOException("译文过长");
        }
        if (stripped.isEmpty()) return;
        for (int index = 0; index < translation.length(); ++index) {
            char character = translation.charAt(index);
            // Rejects controls and brackets anywhere, so a translation cannot open a tag or split
            // a line.
            if (character < 0x20 || "[]<>".indexOf(character) >= 0) {
                throw new IOException("译文不能插入控制字符或标签");
            }
        }
        if ("@;*#&%_".indexOf(stripped.charAt(0)) >= 0) throw new IOException("译文不能插入指令前缀");
        if ("label-caption".equals(entry.get("kind")) && translation.indexOf('|') >= 0) {
            throw new IOException("译文改变标签结构");
        }
        String quote = string(entry.get("quote"));
        if ("attribute".equals(entry.get("kind"))
                && translation.contains(quote.isEmpty() ? "\"" : quote)) {
            throw new IOException("译文改变属性引号");
        }
        // Token lists must be equal in count and order, so placeholders may not be dropped, added
        // or reordered.
        if (!tokens(string(entry.get("source"))).equals(tokens(translation))) {
            throw new IOException("译文改变占位符或转义序列");
        }
    }

    private static String strip(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && space(value.charAt(start))) start++;
        while (end > start && space(value.charAt(end - 1))) --end;
        return value.substring(start, end);
    }

    private static boolean space(char value) {
        // Adds U+0085, U+00A0, U+2007 and U+202F, which Character.isWhitespace does not count.
        return Character.isWhitespace(value) || value == 0x85 || value == 0xA0
                || value == 0x2007 || value == 0x202F;
    }

    private static List<String> tokens(String value) {
        List<String> found = new ArrayList<>();
        Matcher match = TOKENS.matcher(value);
        while (match.find()) found.add(match.group());
        return found;
    }

    private static int position(Object value) throws IOException {
        // parse turns every JSON number into a Long, so any other type means a missing or
        // non-numeric position.
        if (!(value instanceof Long)) throw new IOException("译文位置无效");
        long actual = (Long) value;
        if (actual < 0 || actual > Integer.MAX_VALUE) throw new IOException("译文位置无效");
        return (int) actual;
    }

    private static String string(Object value) throws IOException {
        if (!(value instanceof String)) throw new IOException("译文字段必须为字符串");
        String actual = (String) value;
        for (int index = 0; index < actual.length(); ++index) {
            char current = actual.charAt(index);
            // Rejects lone surrogates; a high surrogate must be followed by a low one, which the
            // inner increment skips.
            if (Character.isHighSurrogate(current)) {
                if (++index >= actual.length() || !Character.isLowSurrogate(actual.charAt(index))) {
                    throw new IOException("无效Unicode");
                }
            } else if (Character.isLowSurrogate(current)) {
                throw new IOException("无效Unicode");
            }
        }
        return actual;
    }

    private static Map<String, Object> object(Object value) throws IOException {
        if (!(value instanceof Map)) throw new IOException("译文必须为JSON对象");
        @SuppressWarnings("unchecked") Map<String, Object> result = (Map<String, Object>) value;
        return result;
    }

    private static List<?> array(Object value) throws IOException {
        if (!(value instanceof List)) throw new IOException("译文条目必须为数组");
        return (List<?>) value;
    }

    private static byte[] readBounded(InputStream input, int limit, Monitor monitor)
            throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        for (int read; (read = input.read(buffer)) != -1; ) {
            monitor.check();
            // A zero-length read on a non-empty buffer means no progress and is treated as an
            // error. The check runs before writing, so input exactly at the limit passes: at limit
            // minus 10 bytes, a 16 KiB read throws.
            if (read == 0 || read > limit - output.size()) {
                throw new IOException("译文输入超限或无读取进度");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static String utf8(byte[] bytes) throws IOException {
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    private static Object parse(byte[] bytes) throws IOException {
        try (JsonReader reader = new JsonReader(new StringReader(utf8(bytes)))) {
            reader.setLenient(false);
            Object result = value(reader, 0, new int[]{0});
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("JSON尾部存在额外内容");
            return result;
        }
    }

    private static Object value(JsonReader reader, int depth, int[] nodes) throws IOException {
        // nodes is shared across the recursion through a one-element array, so the 200,000 cap
        // counts every value in the document; depth over 32 fails.
        if (depth > 32 || ++nodes[0] > 200_000) throw new IOException("JSON深度或节点超限");
        switch (reader.peek()) {
            case BEGIN_OBJECT: {
                Map<String, Object> object = new LinkedHashMap<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = string(reader.nextName());
                    // Duplicate keys are errors rather than last-wins, so the key-set comparisons
                    // in render see every field.
                    if (object.containsKey(key)) throw new IOException("JSON字段重复");
                    object.put(key, value(reader, depth + 1, nodes));
                }
                reader.endObject();
                return object;
            }
            case BEGIN_ARRAY: {
                List<Object> array = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) array.add(value(reader, depth + 1, nodes));
                reader.endArray();
                return array;
            }
            case STRING: return string(reader.nextString());
            case BOOLEAN: return reader.nextBoolean();
            case NULL: reader.nextNull(); return null;
            case NUMBER: {
                String value = reader.nextString();
                // Only plain integers are accepted; fractions, exponents and leading zeros such as
                // 1.0 or 01 are rejected.
                if (!value.matches("-?(?:0|[1-9][0-9]*)")) throw new IOException("JSON只允许整数");
                try { return Long.valueOf(value); } catch (NumberFormatException wide) {
                    throw new IOException("JSON整数超限", wide);
                }
            }
            default: throw new IOException("无效JSON");
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        // Two lowercase hex digits per byte, 64 characters for a SHA-256 digest.
        for (byte value : bytes) output.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }
}
