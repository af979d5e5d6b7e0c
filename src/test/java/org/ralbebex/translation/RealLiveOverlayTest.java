package org.ralbebex.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;

public class RealLiveOverlayTest {
    private static final File GAME = new File("stubs/reallive/assets/game").getAbsoluteFile();
    private final Map<String, Object> base;

    public RealLiveOverlayTest() throws Exception {
        base = RealLiveTranslations.catalog(GAME, "t", () -> {});
    }

    private static byte[] original(String file) throws IOException {
        return Files.readAllBytes(new File(GAME, file).toPath());
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((key, item) -> out.put(key, copy(item)));
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value) out.add(copy(item));
            return out;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> translation(Consumer<Map<String, Object>> edit) {
        Map<String, Object> translation = (Map<String, Object>) copy(base);
        edit.accept(translation);
        return translation;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> entry(Map<String, Object> translation, int index) {
        return (Map<String, Object>) ((List<Object>) translation.get("entries")).get(index);
    }

    private void refused(Map<String, Object> translation) {
        assertThrows(IOException.class, () -> RealLiveOverlay.render(base, translation, RealLiveOverlayTest::original, () -> {}));
    }

    @Test public void onlyTranslatedFilesAreRendered() throws Exception {
        assertTrue(RealLiveOverlay.render(base, translation(t -> {}), file -> { throw new IOException(file); }, () -> {}).isEmpty());
        Map<String, byte[]> rendered = RealLiveOverlay.render(base,
                translation(t -> entry(t, 0).put("translation", "你好")), RealLiveOverlayTest::original, () -> {});
        assertEquals(Collections.singleton("SEEN.TXT"), rendered.keySet());
    }

    @Test public void anythingButTranslationFieldsIsRefused() {
        refused(translation(t -> entry(t, 0).put("source", "Changed.")));
        refused(translation(t -> entry(t, 0).remove("id")));
        refused(translation(t -> Collections.swap((List<?>) t.get("entries"), 0, 1)));
        refused(translation(t -> ((List<?>) t.get("entries")).remove(4)));
        refused(translation(t -> t.put("project_id", "other")));
        refused(translation(t -> { t.remove("warnings"); t.put("warnings", base.get("warnings")); }));
        refused(translation(t -> entry(t, 0).put("translation", 5L)));
        refused(translation(t -> entry(t, 0).put("translation", "a\u0001b")));
    }

    @Test public void sourceMustMatchTheCatalogDigest() {
        Map<String, Object> translation = translation(t -> entry(t, 0).put("translation", "你好"));
        assertThrows(IOException.class, () -> RealLiveOverlay.render(base, translation,
                file -> original("Gameexe.ini"), () -> {}));
    }
}
