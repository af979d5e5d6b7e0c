/*
 * Turns an imported RealLive translation into scenario bytes. render checks that the translation
 * is the catalog it was exported from with only the entries' translation fields filled in (same
 * keys in the same order, same entries in the same order), validates every non-blank translation
 * with RealLiveTranslations.validateText, loads each file that gets a translation through the
 * caller's Source, checks it against the catalog's SHA-256 in files, and returns that file's bytes
 * as RealLiveTranslations.render writes them. Files with no translation are left out, so an
 * all-blank translation gives an empty map.
 */
package org.ralbebex.translation;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class RealLiveOverlay {
    private RealLiveOverlay() {}

    /**
     * Loads the bundled original of one file named in the catalog, e.g. "SEEN.TXT".
     */
    public interface Source { byte[] read(String file) throws IOException; }

    public static Map<String, byte[]> render(Map<String, Object> base, Map<String, Object> translation,
                                             Source source, RealLiveTranslations.Monitor monitor) throws Exception {
        if (!new ArrayList<>(base.keySet()).equals(new ArrayList<>(translation.keySet()))) {
            throw new IOException("译文字段与原文目录不一致。");
        }
        for (String key : base.keySet()) {
            if (!key.equals("entries") && !Objects.equals(base.get(key), translation.get(key))) {
                throw new IOException("译文的" + key + "与原文目录不一致。");
            }
        }
        List<?> entries = list(base.get("entries")), translated = list(translation.get("entries"));
        if (entries.size() != translated.size()) throw new IOException("译文条目数量与原文目录不一致。");
        // Entries per file in catalog order, and the translated text of each non-blank id.
        Map<String, List<Object>> files = new LinkedHashMap<>();
        Map<String, Map<String, String>> texts = new LinkedHashMap<>();
        for (int index = 0; index < entries.size(); index++) {
            monitor.check();
            Map<?, ?> entry = map(entries.get(index)), row = map(translated.get(index));
            if (!new ArrayList<>(entry.keySet()).equals(new ArrayList<>(row.keySet()))) {
                throw new IOException("译文条目字段与原文目录不一致。");
            }
            // Every field but translation must be the catalog's own, e.g. an edited source fails.
            for (Object key : entry.keySet()) {
                if (!key.equals("translation") && !Objects.equals(entry.get(key), row.get(key))) {
                    throw new IOException("译文条目的" + key + "被修改，只能修改translation字段。");
                }
            }
            @SuppressWarnings("unchecked") Map<String, Object> checked = (Map<String, Object>) row;
            String file = String.valueOf(checked.get("file"));
            files.computeIfAbsent(file, name -> new ArrayList<>()).add(checked);
            String text = RealLiveTranslations.validateText(checked, checked.get("translation"));
            if (text != null) texts.computeIfAbsent(file, name -> new LinkedHashMap<>()).put((String) checked.get("id"), text);
        }
        Map<?, ?> digests = map(base.get("files"));
        Map<String, byte[]> output = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> file : texts.entrySet()) {
            monitor.check();
            byte[] raw = source.read(file.getKey());
            if (!digest(raw).equals(digests.get(file.getKey()))) {
                throw new IOException("内置原文" + file.getKey() + "与译文目录的校验值不符。");
            }
            output.put(file.getKey(), RealLiveTranslations.render(raw, files.get(file.getKey()), file.getValue(), monitor));
        }
        return output;
    }

    private static List<?> list(Object value) throws IOException {
        if (!(value instanceof List)) throw new IOException("译文entries必须为数组。");
        return (List<?>) value;
    }

    private static Map<?, ?> map(Object value) throws IOException {
        if (!(value instanceof Map)) throw new IOException("译文目录条目必须为对象。");
        return (Map<?, ?>) value;
    }

    /**
     * Lowercase hex SHA-256, the form of the catalog's files values.
     */
    private static String digest(byte[] raw) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(raw)) out.append(String.format("%02x", item & 0xff));
        return out.toString();
    }
}
