/*
 * Loads and writes scenario files that match a narrow header profile. read checks the fixed header
 * words, the empty tables and the optional metadata block, decompresses the code and parses it
 * into slots, boundaries and pointers. rewrite runs read, turns the translations keyed by slot
 * start offset into edits, and relocates the code through RealLiveRelocate. It then re-parses the
 * result to confirm the slot, boundary and pointer counts are unchanged, re-encodes the payload
 * and patches the header, moving each entrypoint offset with its element. It sets the metadata encoding byte to 4 and verifies the output by
 * reading it back.
 */
package org.ralbebex.translation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Byte-level RealLive scenario parser/writer restricted to the injectable profile. */
final class RealLiveScenario {
  /**
   * HEADER serves both as the minimum file length and as the value expected in header words 0, 8
   * and 20.
   */
  static final int HEADER = 0x1d0;
  /**
   * Caps both the input file and the rewritten file at 32 MiB.
   */
  static final int MAX_INPUT = 32 * 1024 * 1024;
  /** Header offset of the 100 entrypoint code offsets (index 0..99, 4 bytes each). */
  static final int ENTRYPOINTS = 0x34;

  /**
   * encoding stays 0 and metadataEncodingOffset stays -1 when the file has no metadata block.
   */
  static final class Read {
    final byte[] code;
    final int encoding;
    final int metadataEncodingOffset;
    final RealLiveParser.Parsed parsed;

    Read(byte[] code, int encoding, int metadataEncodingOffset, RealLiveParser.Parsed parsed) {
      this.code = code;
      this.encoding = encoding;
      this.metadataEncodingOffset = metadataEncodingOffset;
      this.parsed = parsed;
    }
  }

  static Read read(byte[] data, RealLiveParser.Check check) throws IOException {
    check.check();
    // Hostile or newer assets must be rejected before any table or decompressor
    // gets an opportunity to amplify work. These cheap invariants bound the
    // decompressor input and output.
    if (data == null
        || data.length < HEADER
        || data.length > MAX_INPUT
        || u32(data, 0) != HEADER
        || u32(data, 4) != 10002) {
      throw new IOException("Unsupported RealLive compiler/header");
    }
    // These header words hold the code start, the size argument given to the decompressor and the
    // compressed length. The compressed bytes must run exactly to the end of the file.
    int codeOffset = u32(data, 32);
    int codeLength = u32(data, 36);
    int compressedSize = u32(data, 40);
    if (codeOffset < HEADER || codeOffset > data.length
        || (long) codeOffset + compressedSize != data.length) {
      throw new IOException("Scenario bounds disagree");
    }
    // Only scenarios without read-flag, name, or debug tables are supported.
    int[] emptyTables = {12, 24, 28, 44, 48};
    for (int offset : emptyTables) {
      if (u32(data, offset) != 0) {
        throw new IOException("Read/name/debug tables outside profile");
      }
    }
    if (u32(data, 8) != HEADER || u32(data, 20) != HEADER) {
      throw new IOException("Noncanonical empty tables");
    }
    // Bytes between the fixed header and the code form the optional metadata block.
    int metaBytes = codeOffset - HEADER;
    int encoding = 0;
    int encodingOffset = -1;
    if (metaBytes != 0) {
      // Metadata must declare its own length and hold an in-bounds
      // NUL-terminated id followed by an encoding byte.
      if (metaBytes < 18 || metaBytes > 4096 || u32(data, HEADER) != metaBytes) {
        throw new IOException("Invalid metadata size");
      }
      int stringBytes = u32(data, HEADER + 4);
      // The bound keeps both the NUL and the encoding byte inside the block. With metaBytes 18,
      // stringBytes must be 0, the NUL sits at HEADER+8 and the encoding at HEADER+17. u32 already
      // rules out negative values.
      if (stringBytes > metaBytes - 18 || data[HEADER + 8 + stringBytes] != 0) {
        throw new IOException("Invalid metadata id");
      }
      encodingOffset = HEADER + 17 + stringBytes;
      encoding = data[encodingOffset] & 255;
      if (encoding != 0 && encoding != 4) {
        throw new IOException("Unsupported explicit encoding");
      }
    }
    byte[] code =
        RealLiveCodec.decompress(
            Arrays.copyOfRange(data, codeOffset, data.length),
            codeLength,
            RealLiveMask.VALUE,
            check);
    RealLiveParser.Parsed parsed = RealLiveParser.parse(code, encoding, check);
    // The 100 entrypoint words (0 when unused) must each be an element start, so that rewrite
    // can move them with their elements.
    for (int offset = ENTRYPOINTS; offset < ENTRYPOINTS + 400; offset += 4) {
      if (Arrays.binarySearch(parsed.boundaries, u32(data, offset)) < 0) {
        throw new IOException("Entrypoint is not an element start");
      }
    }
    return new Read(code, encoding, encodingOffset, parsed);
  }

  /** Replace exact literal slots by complete code-point keys and write a coherent scenario. */
  static byte[] rewrite(
      byte[] original, Map<Integer, String> translated, RealLiveParser.Check check)
      throws IOException {
    // Reading first applies every profile check to the original before any edit is built.
    Read read = read(original, check);
    List<RealLiveRelocate.Edit> edits = new ArrayList<>();
    Set<Integer> matched = new HashSet<>();
    for (RealLiveParser.Slot slot : read.parsed.slots) {
      check.check();
      // Keys are slot start offsets. A key present with a null value counts as matched but leaves
      // that slot unchanged.
      if (!translated.containsKey(slot.start)) {
        continue;
      }
      matched.add(slot.start);
      String text = translated.get(slot.start);
      if (text == null) {
        continue;
      }
      if (!RealLiveParser.plain(text)
          || (slot.kind.equals("choice")
              && text.getBytes(StandardCharsets.UTF_8).length > 2047)) {
        throw new IOException("Unsafe translated literal");
      }
      // Choice literals get a trailing space.
      String payload = text + (slot.kind.equals("choice") ? " " : "");
      edits.add(
          new RealLiveRelocate.Edit(
              slot.start, slot.end, payload.getBytes(StandardCharsets.UTF_8)));
    }
    // matched only holds keys taken from translated, so equal sizes mean every key hit a slot.
    if (matched.size() != translated.size()) {
      throw new IOException("Unknown translated slot");
    }
    // Nothing to replace: return an unchanged copy.
    if (edits.isEmpty()) {
      return original.clone();
    }
    RealLiveRelocate.Result moved =
        RealLiveRelocate.relocate(
            read.code,
            read.parsed.boundaries,
            read.parsed.pointers,
            edits);
    byte[] newCode = moved.code;
    // The new code is parsed as encoding 4, the value the header is set to below. Any change in
    // slot, boundary or pointer count aborts.
    RealLiveParser.Parsed newParsed =
        RealLiveParser.parse(newCode, 4, check);
    if (newParsed.slots.size() != read.parsed.slots.size()
        || newParsed.boundaries.length != read.parsed.boundaries.length
        || newParsed.pointers.length != read.parsed.pointers.length) {
      throw new IOException("Translated instruction topology changed");
    }
    // readback below confirms that read's decompressor turns this payload back into newCode.
    byte[] payload = RealLiveCodec.literal(newCode, RealLiveMask.VALUE, check);
    int oldCodeOffset = u32(original, 32);
    // Header and any existing metadata are copied up to the old code offset. When no metadata
    // exists, 18 bytes are inserted there to hold a new block.
    int added = read.metadataEncodingOffset < 0 ? 18 : 0;
    if ((long) oldCodeOffset + added + payload.length > MAX_INPUT) {
      throw new IOException("Translated scenario size limit");
    }
    int newCodeOffset = oldCodeOffset + added;
    byte[] output = new byte[newCodeOffset + payload.length];
    System.arraycopy(original, 0, output, 0, oldCodeOffset);
    if (added != 0) {
      // Insert an 18-byte metadata block with an empty id and encoding 4.
      put(output, oldCodeOffset, 18);
      put(output, oldCodeOffset + 4, 0);
      output[oldCodeOffset + 17] = 4;
    } else {
      output[read.metadataEncodingOffset] = 4;
    }
    // Header words 32, 36 and 40 get the new code offset, decompressed length and payload length.
    put(output, 32, newCodeOffset);
    put(output, 36, newCode.length);
    put(output, 40, payload.length);
    // Each entrypoint follows its element to the element's new offset.
    for (int offset = ENTRYPOINTS; offset < ENTRYPOINTS + 400; offset += 4) {
      put(output, offset, moved.offsets.get(u32(original, offset)));
    }
    System.arraycopy(payload, 0, output, newCodeOffset, payload.length);
    // The whole file must parse again under the profile and reproduce newCode byte for byte.
    if (!Arrays.equals(read(output, check).code, newCode)) {
      throw new IOException("Scenario readback failed");
    }
    return output;
  }

  /**
   * Reads unsigned little-endian with a bounds check. Values above Integer.MAX_VALUE are rejected,
   * so results are never negative.
   */
  private static int u32(byte[] data, int offset) throws IOException {
    if (offset < 0 || offset > data.length - 4) {
      throw new IOException("Truncated RealLive header");
    }
    long value =
        (data[offset] & 0xffL)
            | ((data[offset + 1] & 0xffL) << 8)
            | ((data[offset + 2] & 0xffL) << 16)
            | ((data[offset + 3] & 0xffL) << 24);
    if (value > Integer.MAX_VALUE) {
      throw new IOException("RealLive integer outside bounds");
    }
    return (int) value;
  }

  /**
   * Writes little-endian without bounds checks. Callers supply offsets inside data.
   */
  private static void put(byte[] data, int offset, int value) {
    for (int index = 0; index < 4; index++) {
      data[offset + index] = (byte) (value >>> (index * 8));
    }
  }

}
