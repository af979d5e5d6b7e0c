/*
 * The fixed 256-byte XOR mask of the RealLive compressed code block. Every block byte from offset
 * 8 on is XORed with VALUE[offset mod 256], the offset counted from the block start; RealLiveCodec
 * applies it in both directions.
 */
package org.ralbebex.translation;

final class RealLiveMask {
  private RealLiveMask() {}

  /** VALUE[0] is 0x8b, VALUE[255] is 0x76: a constant of the format, written out row by row. */
  static final byte[] VALUE =
      hex(
          "8be55dc3a1e030440085c074095f5e33c05b8be55dc38b450c85c075148b55ec"
              + "83c220526a00e8f528010083c40889450c8b45e46a006a005053ff1534b14300"
              + "8b451085c074058b4dec89088a45f084c07578a1e03044008b7de88b750c85c0"
              + "75448b1dd0b0430085ff763781ff000004006a0076438b45f88d55fc52680000"
              + "04005650ff152cb143006a05ffd3a1e030440081ef0000040081c60000040085"
              + "c074c58b5df853e8f4fbffff8b450c83c4045f5e5b8be55dc38b55f88d4dfc51"
              + "575652ff152cb14300ebd88b45e883c020506a00e8472801008b7de88945f48b"
              + "f0a1e030440083c40885c075568b1dd0b0430085ff764981ff000004006a0076");

  /** Reads hex digit pairs: "8be5" gives 0x8b, 0xe5. */
  private static byte[] hex(String digits) {
    byte[] out = new byte[digits.length() / 2];
    for (int index = 0; index < out.length; index++) {
      out[index] = (byte) Integer.parseInt(digits.substring(index * 2, index * 2 + 2), 16);
    }
    return out;
  }
}
