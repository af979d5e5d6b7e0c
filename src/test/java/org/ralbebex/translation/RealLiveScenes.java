/*
 * Builds RealLive test data with the project's own encoder: Code assembles decompressed code with
 * labelled jump fields, scenario wraps it in the 0x1D0 header that RealLiveScenario reads with a
 * literal block from RealLiveCodec, and archive lays scenes out behind the SEEN.TXT table.
 */
package org.ralbebex.translation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class RealLiveScenes {
  private RealLiveScenes() {}

  /** Code with jump fields patched to their labels by build. */
  static final class Code {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Map<Integer, String> fields = new HashMap<>();
    private final Map<String, Integer> labels = new HashMap<>();

    Code bytes(int... values) {
      for (int value : values) out.write(value);
      return this;
    }

    Code text(String text) {
      bytes('"');
      out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
      return bytes('"');
    }

    /** Type-0 command header with overload 0. */
    Code command(int module, int opcode, int argc) {
      return bytes('#', 0, module, opcode & 255, opcode >> 8, argc & 255, argc >> 8, 0);
    }

    Code target(String label) {
      fields.put(out.size(), label);
      return bytes(0, 0, 0, 0);
    }

    Code label(String name) {
      labels.put(name, out.size());
      return this;
    }

    int at(String label) {
      return labels.get(label);
    }

    byte[] build() {
      byte[] code = out.toByteArray();
      fields.forEach((offset, label) -> put(code, offset, labels.get(label)));
      return code;
    }
  }

  /**
   * A short novel scene: text, pause, a select with two choices, its result stored and branched
   * on by goto_on, two answers (the first one jumping over the second with goto) and an end.
   */
  static Code sample() {
    return new Code()
        .bytes('\n', 1, 0)
        .text("Hello from RalbeBex.")
        .command(3, 17, 0)
        .command(2, 1, 2)
        .bytes('{', '\n', 2, 0).text("Stay").bytes('\n', 3, 0).text("Leave").bytes('\n', 4, 0, '}')
        .bytes('$', 0, '[', '$', 0xff, 0, 0, 0, 0, ']', '\\', 0x1e, '$', 0xc8)
        .command(1, 3, 2)
        .bytes('(', '$', 0xc8, ')', '{').target("stay").target("leave").bytes('}')
        .label("stay").text("You stay.").command(3, 17, 0).command(1, 0, 0).target("end")
        .label("leave").text("You leave.").command(3, 17, 0)
        .label("end").command(3, 210, 0).bytes(0);
  }

  /** Header (no metadata, empty tables), entrypoints 0.. as given, then the literal block. */
  static byte[] scenario(byte[] code, int... entrypoints) throws IOException {
    byte[] block = RealLiveCodec.literal(code, RealLiveMask.VALUE, () -> {});
    byte[] data = new byte[0x1d0 + block.length];
    put(data, 0, 0x1d0);
    put(data, 4, 10002);
    put(data, 8, 0x1d0);
    put(data, 20, 0x1d0);
    put(data, 32, 0x1d0);
    put(data, 36, code.length);
    put(data, 40, block.length);
    for (int index = 0; index < entrypoints.length; index++) {
      put(data, 0x34 + index * 4, entrypoints[index]);
    }
    System.arraycopy(block, 0, data, 0x1d0, block.length);
    return data;
  }

  /** SEEN.TXT: the 80000-byte table (offset, length per scene), then the scenes in order. */
  static byte[] archive(Map<Integer, byte[]> scenes) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(new byte[80000]);
    byte[] table = new byte[80000];
    new TreeMap<>(scenes).forEach((scene, value) -> {
      put(table, scene * 8, out.size());
      put(table, scene * 8 + 4, value.length);
      out.writeBytes(value);
    });
    byte[] data = out.toByteArray();
    System.arraycopy(table, 0, data, 0, table.length);
    return data;
  }

  static int u32(byte[] data, int offset) {
    return (data[offset] & 255) | (data[offset + 1] & 255) << 8
        | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
  }

  static void put(byte[] data, int offset, int value) {
    for (int index = 0; index < 4; index++) data[offset + index] = (byte) (value >>> (index * 8));
  }
}
