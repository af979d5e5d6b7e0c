package org.ralbebex.reallive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveJsonTest {
    @Test public void readIsBoundedAndCancellable() throws Exception {
        byte[] six = "abcdef".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(six, SaveJson.read(new ByteArrayInputStream(six), 6, () -> {}));
        assertThrows(IOException.class, () -> SaveJson.read(new ByteArrayInputStream(six), 5, () -> {}));
        InputStream stalled = new InputStream() {
            @Override public int read() { return 'a'; }
            @Override public int read(byte[] buffer, int offset, int length) { return 0; }
        };
        assertThrows(IOException.class, () -> SaveJson.read(stalled, 6, () -> {}));
        assertThrows(IOException.class, () -> SaveJson.read(new ByteArrayInputStream(six), 6,
                () -> { throw new IOException("cancelled"); }));
    }

    @Test public void parseRefusesWhatIsNotStrictJson() {
        for (String bad : new String[] {"{\"a\":1,\"a\":2}", "{\"a\":1.5}", "{\"a\":1e3}", "{\"a\":01}",
                "{} {}", "{\"a\":\"\\ud800\"}", "{a:1}", "{\"a\":99999999999999999999}"}) {
            assertThrows(bad, IOException.class, () -> SaveJson.parse(bad.getBytes(StandardCharsets.UTF_8)));
        }
        assertThrows(IOException.class, () -> SaveJson.parse(new byte[] {'[', '"', (byte) 0xC3, '"', ']'}));
        // Depth and node caps: a journal never nests 10 deep nor holds 30000 values; a catalog may.
        assertThrows(IOException.class, () -> SaveJson.parse("[[[[[[[[[[]]]]]]]]]]".getBytes(StandardCharsets.UTF_8)));
        byte[] wide = ("[" + String.join(",", Collections.nCopies(30000, "0")) + "]").getBytes(StandardCharsets.UTF_8);
        assertThrows(IOException.class, () -> SaveJson.parse(wide));
        assertThrows(IOException.class, () -> SaveJson.parseTranslation("[[[[[[[[[[]]]]]]]]]]".getBytes(StandardCharsets.UTF_8)));
    }

    @Test public void bytesReadBackThroughParse() throws Exception {
        Map<String, Object> journal = new LinkedHashMap<>();
        journal.put("path", "存档 \"a\\b\"\n\u0001😀");
        journal.put("old_sha256", null);
        journal.put("rows", Arrays.<Object>asList(true, -5L, Collections.singletonMap("k", 0L)));
        assertEquals(journal, SaveJson.parse(SaveJson.bytes(journal)));
        List<?> wide = (List<?>) SaveJson.parseTranslation(("[" + String.join(",", Collections.nCopies(30000, "0")) + "]")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(30000, wide.size());
    }
}
