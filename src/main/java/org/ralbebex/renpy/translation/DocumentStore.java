/*
 * Loads the JSON translation catalog bundled in the APK assets, checks its schema, engine and
 * profile, and keeps it as the reference for every later check. Imported catalogs are read under a
 * size cap, decoded as strict UTF-8 and parsed into maps, lists, strings, booleans, nulls and
 * longs. An import is accepted only if it matches the bundled catalog everywhere except each
 * entry's translation, whose newline count and placeholder tokens must equal its source. Accepted
 * bytes, or the bundled bytes when disabling, go into one private AtomicFile behind a marker byte,
 * and catalog() reads them back. State-file access is serialised on one static lock, and long
 * steps poll a caller-supplied Monitor so the work can be cancelled.
 */
package org.ralbebex.renpy.translation;

import android.content.Context;
import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DocumentStore {
    /**
     * Shared byte cap for any stream buffered by read; install also rejects a larger array before
     * parsing it.
     */
    private static final int MAX = 8 * 1024 * 1024;
    /**
     * Static, so two instances in one process still serialise their access to the same state file.
     */
    private static final Object LOCK = new Object();
    /**
     * Matches a percent-style format field: an optional parenthesised key, then flag, width and
     * precision characters, then one of s, d, i or f, for example %(name)s or %-5d.
     */
    private static final Pattern FORMAT = Pattern.compile(
            "%(?:\\([A-Za-z_][\\p{L}\\p{N}_]*\\))?[-+#0 .\\p{Nd}]*[sdif]");                      // 译文中的格式化字段必须与原文保持同序同类型。
    private final File directory;
    private final AtomicFile state;
    /**
     * Raw asset bytes, kept so catalog() can return them and disable() can store them unchanged;
     * catalog() always hands out a clone.
     */
    private final byte[] original;
    /**
     * Parsed asset catalog that validate treats as the fixed reference for key sets, non-entry
     * values, entry count and every field except translation.
     */
    private final Map<String, Object> base;

    public DocumentStore(Context c) throws IOException {
        directory = c.getFilesDir();                          // 译文放入应用私有目录，不暴露给其他应用。
        state = new AtomicFile(new File(directory, "ralbebex-renpy-translation-state"));
        try (InputStream in = c.getAssets().open("x-game/x-ralbebex_translation_catalog.json")) {
            original = read(in, () -> { });                   // 逐块读取APK译文资源，超限即停止。
        }
        base = object(parse(original));
        if (!"ralbebex-translation-v1".equals(base.get("schema")) ||
                !"renpy".equals(base.get("engine")) ||
                !"renpy-static-default-strings-v1".equals(base.get("profile"))) {
            throw new IOException("此 APK 不包含支持的 RenPy 译文目录");
        }
        validate(base, () -> { });                             // APK 自带目录同样必须通过完整校验。
    }

    public byte[] catalog() throws IOException {
        synchronized (LOCK) {
            File file = state.getBaseFile();                   // 状态文件或其备份存在时，读取并验证私有状态。
            if (!file.exists() && !new File(file.getPath() + ".bak").exists()) // 完全未安装时直接返回已验证的 APK 资产副本。
                return original.clone();
            try (InputStream in = state.openRead()) {
                // The first byte is the marker written by save; any other value, including -1 for
                // an empty file, is rejected.
                int marker = in.read();
                if (marker != '0' && marker != '1')
                    throw new IOException("无效的私有译文状态");
                byte[] copy = read(in, () -> { });
                validate(object(parse(copy)), () -> { });       // 状态位为 '0' 时仍校验存档内容，但返回 APK 原始目录。
                return marker == '1' ? copy : original.clone();
            }
        }
    }

    /**
     * Public so callers can buffer an arbitrary stream under the same cap before passing the bytes
     * to install.
     */
    public static byte[] read(InputStream in, Monitor m) throws IOException {
        return readBounded(in, MAX, m);                       // 输入上限 8 MiB。
    }

    public void install(byte[] d, Monitor m) throws IOException {
        if (d.length > MAX) throw new IOException("译文超过8MiB");
        d = d.clone();                                         // 后续解析与写入只使用不可再被调用者改变的内存快照。
        // Validation finishes before any write starts, so a rejected catalog leaves the stored
        // state untouched.
        validate(object(parse(d)), m);
        save('1', d, m);
    }

    public void disable(Monitor m) throws IOException { save('0', original, m); } // 停用时写入状态位 '0' 与 APK 原始目录。

    /**
     * Writes through AtomicFile: bytes go to a new file and are fsynced, and only finishWrite
     * replaces the old state, so a cancel or error at any check ends in failWrite and leaves the
     * previous state in place.
     */
    private void save(int enabled, byte[] body, Monitor m) throws IOException {
        synchronized (LOCK) {
            m.check();
            if (directory.getUsableSpace() < 80L * 1024L * 1024L)
                throw new IOException("译文写入需保留64MiB及事务余量");
            FileOutputStream out = state.startWrite();
            try {
                out.write(enabled);                            // 事务文件由一字节状态位加完整目录内容组成。
                out.write(body);
                m.check();
                out.getFD().sync();
                m.check();
                state.finishWrite(out);
            } catch (IOException | RuntimeException e) { state.failWrite(out); throw e; }
        }
    }

    /**
     * Accepts catalog only if its top-level keys equal the asset's, every non-entries value is equal,
     * entries has the same length (at most 50000), and each entry differs from its asset entry
     * only in translation. A non-blank translation must stay within the code-point cap, contain no
     * control character other than newline, keep the source's newline count and give the same
     * ordered token list.
     */
    private void validate(Map<String, Object> catalog, Monitor monitor) throws IOException {
        // Key sets are compared as sets, so the field order in the JSON does not matter.
        if (!catalog.keySet().equals(base.keySet())) throw new IOException("译文目录字段不匹配");
        for (String key : base.keySet())
            if (!key.equals("entries") && !Objects.equals(catalog.get(key), base.get(key)))
                throw new IOException("译文项目、来源或格式已变化");
        List<?> entries = array(catalog.get("entries"));
        List<?> source = array(base.get("entries"));
        if (entries.size() != source.size() || entries.size() > 50000)
            throw new IOException("译文条目数量不匹配");
        for (int i = 0; i < entries.size(); i++) {
            monitor.check();
            Map<String, Object> item = object(entries.get(i));
            Map<String, Object> fixed = object(source.get(i));
            if (!item.keySet().equals(fixed.keySet()))
                throw new IOException("译文条目字段不匹配");
            for (String key : fixed.keySet())
                if (!key.equals("translation") && !Objects.equals(item.get(key), fixed.get(key)))
                    throw new IOException("仅允许修改translation字段");
            String translated = string(item.get("translation"));
            // The source text comes from the asset entry, so the comparison never depends on text
            // supplied by the import.
            String sourceText = string(fixed.get("source"));
            // Length is counted in code points, so a surrogate pair counts as one character.
            if (translated.codePointCount(0, translated.length()) > 1048576)
                throw new IOException("译文过长");
            if (blank(translated)) continue;                  // 留空或空白的译文不做字符与格式约束检查。
            for (int j = 0; j < translated.length(); j++)
                if (translated.charAt(j) < ' ' && translated.charAt(j) != '\n')
                    throw new IOException("译文含控制字符");
            // Example: the source "Hi [name], %d left" gives tokens [name] and %d; "Hola [name],
            // quedan %d" passes, while "%d, [name]" fails because the order differs.
            if (newlines(translated) != newlines(sourceText) || !tokens(translated).equals(tokens(sourceText)))
                throw new IOException("译文改变了插值、标签或换行");
        }
    }

    /**
     * True for an empty string or one made only of whitespace, space-separator or U+0085 code
     * points, scanned by code point.
     */
    private static boolean blank(String value) {
        for (int i = 0; i < value.length();) {
            int c = value.codePointAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c) && c != 0x85) return false;
            i += Character.charCount(c);
        }
        return true;
    }

    private static int newlines(String v) {
        int n = 0;
        for (int i = 0; i < v.length(); i++) if (v.charAt(i) == '\n') n++;
        return n;
    }

    /**
     * Scans left to right and collects what must survive translation: the doubled escapes [[, {{
     * and %% as two-character tokens, each bracket or brace segment up to the first matching
     * closer, and format fields matched by FORMAT; every other character is skipped. For "{b}Hi
     * [[x" the result is {b} and [[. A stray closer, an unclosed opener, or an opener, CR or LF
     * inside a segment throws.
     */
    private static List<String> tokens(String v) throws IOException {
        List<String> result = new ArrayList<>();
        int i = 0;
        while (i < v.length()) {
            char c = v.charAt(i);
            // At the last character pair has length one, so it can never match an escape there.
            String pair = v.substring(i, Math.min(i + 2, v.length()));
            if (pair.equals("[[") || pair.equals("{{") || pair.equals("%%")) {
                result.add(pair);
                i += 2;
                continue;
            }
            if (c == '[' || c == '{') {
                char close = c == '[' ? ']' : '}';
                int j = i + 1;
                int end = v.indexOf(close, j);
                if (end < 0) throw new IOException("未闭合的RenPy标签");
                while (j < end)                               // 插值段内部再出现 RenPy 语法字符时运行时语义不可唯一判定。
                    if ("[{\r\n".indexOf(v.charAt(j++)) >= 0) throw new IOException("不支持的嵌套RenPy标签");
                result.add(v.substring(i, end + 1));
                i = end + 1;
                continue;
            }
            if (c == ']' || c == '}') throw new IOException("未配对的RenPy标签");
            // The region starts at i and lookingAt anchors the match there, so a lone % with no
            // valid field after it is skipped as plain text.
            Matcher matcher = c == '%' ? FORMAT.matcher(v).region(i, v.length()) : null;
            if (matcher != null && matcher.lookingAt()) {
                result.add(matcher.group());
                i = matcher.end();
            } else i++;
        }
        return result;
    }

    /**
     * Rejects non-strings and any unpaired surrogate; a valid high surrogate makes i skip over the
     * low surrogate that follows it.
     */
    private static String string(Object value) throws IOException {
        if (!(value instanceof String)) throw new IOException("译文字段必须为字符串");
        String result = (String) value;
        for (int i = 0; i < result.length(); i++) {           // 解码后的 char 代理项也必须有效，不能只相信原始字节。
            char c = result.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (++i >= result.length() || !Character.isLowSurrogate(result.charAt(i)))
                    throw new IOException("无效Unicode");
            } else if (Character.isLowSurrogate(c)) throw new IOException("无效Unicode");
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object v) throws IOException {
        if (!(v instanceof Map)) throw new IOException("译文必须为JSON对象");
        return (Map<String, Object>) v;
    }

    private static List<?> array(Object v) throws IOException {
        if (!(v instanceof List)) throw new IOException("译文条目必须为数组");
        return (List<?>) v;
    }

    /**
     * Copies in 16 KiB chunks and checks the monitor for each one. A zero-length read, or one that
     * would push the total past cap, throws, so at most cap bytes are ever buffered: with 10 bytes
     * left under cap, a 16-byte read fails.
     */
    private static byte[] readBounded(InputStream in, int cap, Monitor monitor) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] copy = new byte[16384];
        for (int n; (n = in.read(copy)) != -1; ) {
            monitor.check();
            if (n == 0 || n > cap - out.size()) throw new IOException("译文输入超限或无读取进度");
            out.write(copy, 0, n);
        }
        monitor.check();
        return out.toByteArray();
    }

    /**
     * Malformed byte sequences throw instead of becoming replacement characters; afterwards one
     * leading BOM is dropped.
     */
    private static String utf8(byte[] d) throws IOException {
        String result = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(d)).toString();
        return result.startsWith("\uFEFF") ? result.substring(1) : result;
    }

    /**
     * nodes is a one-element array, so all recursive value calls share a single running node count
     * for the whole document.
     */
    private static Object parse(byte[] d) throws IOException {
        try (JsonReader reader = new JsonReader(new StringReader(utf8(d)))) {
            reader.setLenient(false);                       // 严格模式解析 JSON。
            int[] nodes = new int[1];
            Object v = value(reader, 0, nodes);
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("JSON尾部存在额外内容");
            return v;
        }
    }

    /**
     * depth is 0 at the root and grows by one per level of nesting; each value and each object key
     * uses up one unit of the 200000-node budget.
     */
    private static Object value(JsonReader r, int depth, int[] n) throws IOException {
        if (depth > 32 || ++n[0] > 200000) throw new IOException("JSON深度或节点超限");
        switch (r.peek()) {
            case BEGIN_OBJECT: {
                Map<String, Object> value = new LinkedHashMap<>();
                r.beginObject();
                while (r.hasNext()) {
                    String key = string(r.nextName());
                    // A duplicate key is rejected rather than letting a later value overwrite the
                    // earlier one in the map.
                    if (++n[0] > 200000 || value.containsKey(key)) throw new IOException("JSON字段重复");
                    value.put(key, value(r, depth + 1, n));
                }
                r.endObject();
                return value;
            }
            case BEGIN_ARRAY: {
                List<Object> value = new ArrayList<>();
                r.beginArray();
                while (r.hasNext()) value.add(value(r, depth + 1, n));
                r.endArray();
                return value;
            }
            case STRING: return string(r.nextString());
            case BOOLEAN: return r.nextBoolean();
            case NULL: r.nextNull(); return null;
            case NUMBER: {
                String raw = r.nextString();                 // 仅接受不带前导零的十进制整数。
                // Fractions and exponents fail here, so 1.0 and 1e3 throw while 10 and -3 become
                // Long; digit strings outside the long range fail in the catch below.
                if (!raw.matches("-?(?:0|[1-9][0-9]*)")) throw new IOException("JSON只允许整数");
                try { return Long.valueOf(raw); }
                catch (NumberFormatException e) { throw new IOException("JSON整数超限", e); }
            }
            default: throw new IOException("无效JSON");
        }
    }

    /**
     * Cancellation hook polled between steps; an exception thrown from check aborts reading,
     * validating or saving.
     */
    public interface Monitor { void check() throws IOException; }
}
