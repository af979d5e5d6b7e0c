/*
 * The rules the compat display jobs rest on.
 */
package org.ralbebex.compat;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class DisplayRulesTest {
    /** A TrueType font holding only a name table with the Windows family name. */
    static byte[] font(String family) {
        byte[] name = family.getBytes(StandardCharsets.UTF_16BE);
        ByteBuffer bytes = ByteBuffer.allocate(46 + name.length);
        bytes.putInt(0x00010000).putShort((short) 1).putShort((short) 16).putInt(0);
        bytes.putInt(0x6e616d65).putInt(0).putInt(28).putInt(18 + name.length);
        bytes.putShort((short) 0).putShort((short) 1).putShort((short) 18);
        bytes.putShort((short) 3).putShort((short) 1).putShort((short) 0x409).putShort((short) 1)
                .putShort((short) name.length).putShort((short) 0).put(name);
        return bytes.array();
    }

    /** Serialized data with two Unity "Arial" font names and one unrelated "Arial" text. */
    static byte[] unityResources() {
        return ByteBuffer.allocate(40).put(new byte[] {1, 2, 5, 0, 0, 0, 'A', 'r', 'i', 'a', 'l', 0})
                .put(new byte[] {5, 0, 0, 0, 'A', 'r', 'i', 'a', 'l', 7, 6, 0, 0, 0})
                .put("xArial".getBytes(StandardCharsets.US_ASCII)).array();
    }
}
