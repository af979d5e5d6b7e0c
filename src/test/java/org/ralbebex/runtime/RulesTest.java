/*
 * The rules under W1-W3: Range parsing of a single byte range, the backup checks that an imported
 * save must pass, and the render checks that keep an imported Tyrano catalog to its translation
 * fields.
 */
package org.ralbebex.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Application whose assets and files GameTranslations reads in
 * translationRenderChecks.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void rangeTakesOneSatisfiableRange() {
        // parse returns {start, length}; with no Range header the whole 10-byte body is served as
        // {0, 10}.
        assertArrayEquals(new long[] {0, 10}, GameActivity.Range.parse(null, 10));
        // A suffix range takes the last 3 of 10 bytes, so it starts at 10 - 3 = 7.
        assertArrayEquals(new long[] {7, 3}, GameActivity.Range.parse("bytes=-3", 10));
        // A suffix longer than the body is cut down to the whole body rather than refused.
        assertArrayEquals(new long[] {0, 10}, GameActivity.Range.parse("bytes=-30", 10));
        // An open end runs to the last byte: bytes 4 to 9 give a length of 6.
        assertArrayEquals(new long[] {4, 6}, GameActivity.Range.parse("bytes=4-", 10));
        // An end past the body is clamped to byte 9, so 8-5000 gives bytes 8 and 9, a length of 2.
        assertArrayEquals(new long[] {8, 2}, GameActivity.Range.parse("bytes=8-5000", 10));
        // Each is refused: an empty suffix, a start at the size, a reversed pair, several ranges,
        // an extra dash, non-digits, another unit, no numbers, and a start too large for a long.
        for (String refused : new String[] {"bytes=-0", "bytes=10-", "bytes=5-4", "bytes=0-1,3-4",
                "bytes=1-2-3", "bytes=a-b", "items=0-1", "bytes=-", "bytes=99999999999999999999-"}) {
            assertNull(refused, GameActivity.Range.parse(refused, 10));
        }
        // An empty body has no satisfiable range, even for bytes=0-0.
        assertNull(GameActivity.Range.parse("bytes=0-0", 0));
        // A negative size gives null even when no header is sent.
        assertNull(GameActivity.Range.parse(null, -1));
    }

    @Test
    public void backupMustBeThisOriginsStrictSave() throws Exception {
        // The accepted shape is the format name, version 1, this app's ORIGIN and entries as [key,
        // value] string pairs.
        String good = "{\"format\":\"ralbebex-localstorage\",\"version\":1,\"origin\":\"" + GameActivity.ORIGIN
                + "\",\"entries\":[[\"a\",\"1\"],[\"b\",\"2\"]]}";
        assertEquals(2, GameActivity.validateBackup(good).length());
        // Each variant breaks one rule: another version, another origin, a duplicate key "a", a
        // number value, a pair with one item, and another format name.
        for (String bad : new String[] {good.replace("\"version\":1", "\"version\":2"),
                good.replace("appassets.androidplatform.net", "example.org"),
                good.replace("[\"b\",\"2\"]", "[\"a\",\"2\"]"), good.replace("[\"b\",\"2\"]", "[\"b\",2]"),
                good.replace("[\"b\",\"2\"]", "[\"b\"]"), good.replace("localstorage", "cookies")}) {
            // fail throws an AssertionError, which is not an Exception, so a backup that is
            // wrongly accepted still fails the test.
            try { GameActivity.validateBackup(bad); fail(bad); } catch (Exception expected) { }
        }
        StringBuilder many = new StringBuilder();
        // i runs from 0 to 10000 inclusive, so the backup holds 10001 distinct keys and must be
        // refused for its size alone.
        for (int i = 0; i <= 10000; i++) many.append(i == 0 ? "" : ",").append("[\"k").append(i).append("\",\"v\"]");
        try { GameActivity.validateBackup(good.replace("[\"a\",\"1\"],[\"b\",\"2\"]", many)); fail(); }
        catch (Exception expected) { }
        // 0xc3 starts a two-byte UTF-8 sequence that '}' cannot finish, so decodeBackup must
        // reject malformed input rather than replace it.
        try { GameActivity.decodeBackup(new byte[] {'{', (byte) 0xc3, '}'}); fail(); } catch (Exception expected) { }
    }

    /**
     * Entry 0 first gets a valid translation, so the only thing that can make install throw is the
     * change under test.
     */
    private static void refused(GameTranslations translations, Consumer<JSONObject> change) throws Exception {
        JSONObject catalog = new JSONObject(new String(translations.catalog(), StandardCharsets.UTF_8));
        catalog.getJSONArray("entries").getJSONObject(0).put("translation", "Bienvenue.");
        change.accept(catalog);
        try {
            translations.install(catalog.toString().getBytes(StandardCharsets.UTF_8), () -> { });
            fail(catalog.toString());
        } catch (Exception expected) {
        }
    }

    /**
     * The checked JSON exception is wrapped in an AssertionError so this can be called inside a
     * Consumer lambda.
     */
    private static JSONObject entry(JSONObject catalog, int index) {
        try { return catalog.getJSONArray("entries").getJSONObject(index); } catch (Exception e) { throw new AssertionError(e); }
    }

    private static void set(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test
    public void translationRenderChecks() throws Exception {
        GameTranslations translations = new GameTranslations(RuntimeEnvironment.getApplication(), () -> { });
        // The changes cover catalog fields that must stay as exported (source, offsets, profile,
        // files, entry count) and translations holding Tyrano tags, line breaks, @ commands or
        // braces.
        refused(translations, c -> set(entry(c, 0), "source", "Welcome!"));
        refused(translations, c -> set(entry(c, 0), "end", 52));
        refused(translations, c -> set(entry(c, 1), "start", 40));
        refused(translations, c -> set(c, "profile", "tyrano-static-ks-v2"));
        refused(translations, c -> set(c, "files", new JSONObject()));
        refused(translations, c -> c.optJSONArray("entries").remove(1));
        refused(translations, c -> set(entry(c, 0), "translation", "[jump target=*x]"));
        refused(translations, c -> set(entry(c, 0), "translation", "line\nbreak"));
        refused(translations, c -> set(entry(c, 0), "translation", "@cm"));
        refused(translations, c -> set(entry(c, 0), "translation", "Hi {name}"));
        // Nothing refused was kept; blank translations render the source unchanged.
        assertNull(translations.resource("game/data/scenario/first.ks"));
        // The unchanged catalog has only blank translations, so installing it must give back the
        // asset's own bytes.
        translations.install(translations.catalog(), () -> { });
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open("game/data/scenario/first.ks")) {
            assertArrayEquals(in.readAllBytes(), translations.resource("game/data/scenario/first.ks"));
        }
        // A monitor that aborts while the saved state is read stops the construction.
        int[] checks = {0};
        try {
            // The first two monitor calls pass and the third throws, so construction must stop
            // partway and pass the same IOException on.
            new GameTranslations(RuntimeEnvironment.getApplication(), () -> {
                if (++checks[0] > 2) throw new java.io.IOException("cancelled");
            });
            fail("abort swallowed");
        } catch (java.io.IOException expected) {
            assertEquals("cancelled", expected.getMessage());
        }
    }
}
