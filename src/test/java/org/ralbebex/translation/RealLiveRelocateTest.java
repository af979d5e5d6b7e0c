/*
 * RealLiveRelocate splice rules: edits grow and shrink the code while jump fields follow their
 * targets, and edits or pointers that cross elements, touch jump fields, overlap or remove a whole
 * element are refused.
 */
package org.ralbebex.translation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class RealLiveRelocateTest {
  // Elements: line marker [0,3), goto [3,15) with its field at 11, text [15,22) ("Hello" at
  // [16,21)), end [22,23). The goto aims at the end.
  private static final RealLiveScenes.Code CODE =
      new RealLiveScenes.Code().bytes('\n', 1, 0).command(1, 0, 0).target("end")
          .text("Hello").label("end").bytes(0);
  private static final int[] BOUNDS = {0, 3, 15, 22, 23};
  private static final int[] POINTERS = {11};

  @Test
  public void touchingEditsMoveTargets() throws IOException {
    byte[] code = CODE.build();
    RealLiveRelocate.Result result =
        RealLiveRelocate.relocate(code, BOUNDS, POINTERS, List.of(edit(18, 21, "llo!!!"), edit(16, 18, "")));
    byte[] expected = new RealLiveScenes.Code().bytes('\n', 1, 0).command(1, 0, 0).target("end")
        .text("llo!!!").label("end").bytes(0).build();
    assertArrayEquals(expected, result.code);
    assertEquals(Arrays.asList(0, 3, 15, 23, 24), List.copyOf(result.offsets.values()));
  }

  @Test
  public void refusals() {
    byte[] code = CODE.build();
    // Edit on the jump field, across a boundary, overlapping edits, a whole element removed.
    refused(code, POINTERS, edit(12, 14, "x"));
    refused(code, POINTERS, edit(20, 23, "x"));
    refused(code, POINTERS, edit(16, 18, "x"), edit(17, 19, "y"));
    refused(code, POINTERS, edit(22, 23, ""));
    // A field running past its element, and a target inside the text element.
    refused(code, new int[] {13}, edit(16, 21, "x"));
    byte[] inside = code.clone();
    inside[11] = 16;
    refused(inside, POINTERS, edit(16, 21, "x"));
  }

  private static void refused(byte[] code, int[] pointers, RealLiveRelocate.Edit... edits) {
    assertThrows(IOException.class,
        () -> RealLiveRelocate.relocate(code, BOUNDS, pointers, Arrays.asList(edits)));
  }

  private static RealLiveRelocate.Edit edit(int start, int end, String value) {
    return new RealLiveRelocate.Edit(start, end, value.getBytes(StandardCharsets.US_ASCII));
  }
}
