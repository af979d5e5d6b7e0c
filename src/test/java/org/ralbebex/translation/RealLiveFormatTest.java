/*
 * The code block and bytecode rules under catalog and render: RealLiveCodec round trip,
 * overlapping back-references and refusals, RealLiveParser refusals and the plain-text rule that
 * translations must meet.
 */
package org.ralbebex.translation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

public class RealLiveFormatTest {
  private static final RealLiveParser.Check NONE = () -> {};

  @Test
  public void codecRoundTripAndOverlappingBackReference() throws IOException {
    byte[] code = RealLiveScenes.sample().build();
    byte[] block = RealLiveCodec.literal(code, RealLiveMask.VALUE, NONE);
    assertArrayEquals(code, RealLiveCodec.decompress(block, code.length, RealLiveMask.VALUE, NONE));
    // "ab", then v = 0x24: 6 bytes from 2 back, copied while they are written.
    assertArrayEquals(
        "abababab".getBytes(StandardCharsets.US_ASCII),
        RealLiveCodec.decompress(masked(0x03, 'a', 'b', 0x24, 0x00), 8, RealLiveMask.VALUE, NONE));
  }

  @Test
  public void codecRefusals() throws IOException {
    // Distance 2 with one byte written.
    assertThrows(IOException.class, () -> decompress(masked(0x01, 'a', 0x22, 0x00), 4));
    // Cut inside the back-reference.
    assertThrows(IOException.class, () -> decompress(masked(0x03, 'a', 'b', 0x24), 8));
    byte[] code = RealLiveScenes.sample().build();
    byte[] block = RealLiveCodec.literal(code, RealLiveMask.VALUE, NONE);
    assertThrows(IOException.class,
        () -> decompress(Arrays.copyOf(block, block.length - 1), code.length));
    assertThrows(IOException.class, () -> decompress(block, code.length - 1));
  }

  @Test
  public void parserRefusals() throws IOException {
    // 1:4:1200 (end) is outside the whitelist.
    byte[] end = new RealLiveScenes.Code().text("Hi").bytes('#', 1, 4, 0xb0, 0x04, 0, 0, 0).build();
    assertThrows(IOException.class, () -> RealLiveParser.parse(end, 0, NONE));
    // goto aimed at offset 1, inside the 3-byte line marker.
    byte[] inside = new RealLiveScenes.Code().bytes('\n', 1, 0).command(1, 0, 0).bytes(1, 0, 0, 0, 0).build();
    assertThrows(IOException.class, () -> RealLiveParser.parse(inside, 0, NONE));
    byte[] accented = new RealLiveScenes.Code().text("Caf\u00e9").bytes(0).build();
    assertThrows(IOException.class, () -> RealLiveParser.parse(accented, 0, NONE));
    assertEquals("Caf\u00e9", RealLiveParser.parse(accented, 4, NONE).slots.get(0).source);
    assertTrue(RealLiveParser.plain("Oui, merci \uD83D\uDE00"));
    for (String unsafe : new String[] {"a\"b", "a\\b", "line\n", "\u0085", "\uD83D"}) {
      assertFalse(unsafe, RealLiveParser.plain(unsafe));
    }
  }

  private static byte[] decompress(byte[] block, int size) throws IOException {
    return RealLiveCodec.decompress(block, size, RealLiveMask.VALUE, NONE);
  }

  /** An 8-byte prefix and the given body, masked from offset 8 as the format stores it. */
  private static byte[] masked(int... body) {
    byte[] block = new byte[8 + body.length];
    RealLiveScenes.put(block, 0, block.length);
    for (int index = 0; index < body.length; index++) {
      block[8 + index] = (byte) (body[index] ^ RealLiveMask.VALUE[8 + index]);
    }
    return block;
  }
}
