/*
 * Decodes and encodes the RealLive compressed code block. A block is an 8-byte prefix (u32 LE
 * block length, u32 LE decoded length) followed by flag groups: each flag byte covers up to eight
 * items from its lowest bit up, a set bit being one literal byte and a clear bit a u16 LE
 * back-reference. Every byte from offset 8 on is XORed with the mask. decompress ignores the
 * prefix values (whether real files mask them is not settled) and trusts only the caller's size;
 * literal writes the literal-only form that decompress turns back into the same code.
 */
package org.ralbebex.translation;

import java.io.IOException;

final class RealLiveCodec {
  private RealLiveCodec() {}

  /**
   * Decodes exactly size bytes. A back-reference v copies (v & 0x0F) + 2 bytes from v >> 4 bytes
   * back, and may overlap what it writes: after "ab", v = 0x22 gives "abab" + "ab". Refused: a
   * block shorter than its prefix or cut inside a back-reference, a distance of 0 or before the
   * output start, output past size, and a block that ends before size bytes. check runs once per
   * flag group.
   */
  static byte[] decompress(byte[] block, int size, byte[] mask, RealLiveParser.Check check)
      throws IOException {
    if (block == null || block.length < 8 || mask == null || mask.length != 256) {
      throw new IOException("RealLive代码块截断 / truncated code block");
    }
    // The parser and RealLiveRelocate accept no more, so a larger size is refused before the
    // output is allocated.
    if (size < 0 || size > RealLiveRelocate.MAX_CODE) {
      throw new IOException("RealLive代码长度超出范围 / code size outside profile");
    }
    byte[] out = new byte[size];
    int position = 8;
    int written = 0;
    while (position < block.length) {
      check.check();
      int flags = unmask(block, position++, mask);
      for (int bit = 0; bit < 8 && position < block.length; bit++) {
        if ((flags >> bit & 1) != 0) {
          if (written == size) {
            throw new IOException("RealLive解压超出长度 / output past size");
          }
          out[written++] = (byte) unmask(block, position++, mask);
          continue;
        }
        if (position + 1 >= block.length) {
          throw new IOException("RealLive代码块截断 / truncated back-reference");
        }
        int value = unmask(block, position, mask) | unmask(block, position + 1, mask) << 8;
        position += 2;
        int distance = value >>> 4;
        int count = (value & 0x0f) + 2;
        if (distance == 0 || distance > written) {
          throw new IOException("RealLive回溯越过开头 / back-reference before start");
        }
        if (count > size - written) {
          throw new IOException("RealLive解压超出长度 / output past size");
        }
        for (int index = 0; index < count; index++, written++) {
          out[written] = out[written - distance];
        }
      }
    }
    if (written != size) {
      throw new IOException("RealLive解压长度不符 / wrong decoded length");
    }
    return out;
  }

  /**
   * Literal-only block: flag 0xFF before each full group of 8 bytes and, for a last group of n
   * bytes, a flag with the n low bits set (3 bytes give 0x07). The prefix holds the two lengths
   * unmasked; the body is masked. Ten bytes of code give 8 + 2 flags + 10 = 20 bytes.
   */
  static byte[] literal(byte[] code, byte[] mask, RealLiveParser.Check check) throws IOException {
    byte[] block = new byte[8 + (code.length + 7) / 8 + code.length];
    put(block, 0, block.length);
    put(block, 4, code.length);
    int position = 8;
    for (int start = 0; start < code.length; start += 8) {
      check.check();
      int count = Math.min(8, code.length - start);
      block[position++] = (byte) ((1 << count) - 1);
      System.arraycopy(code, start, block, position, count);
      position += count;
    }
    for (int index = 8; index < block.length; index++) {
      block[index] ^= mask[index & 255];
    }
    return block;
  }

  /** The block byte at offset with its mask byte removed, 0..255. */
  private static int unmask(byte[] block, int offset, byte[] mask) {
    return (block[offset] ^ mask[offset & 255]) & 255;
  }

  /** Writes little-endian. */
  private static void put(byte[] data, int offset, int value) {
    for (int index = 0; index < 4; index++) {
      data[offset + index] = (byte) (value >>> (index * 8));
    }
  }
}
