/*
 * Validates a code buffer, its sorted element boundaries, its 4-byte jump-pointer offsets and a
 * list of byte-range replacements, then splices the replacements in and rewrites every pointer to
 * its target's new offset. relocate checks everything before it allocates output. It builds a
 * running size-delta table from the sorted edits, and mapped uses that table to translate any old
 * offset to its new one. upper is the shared binary search behind the containment checks and the
 * offset mapping. The result carries the new bytes and the old-to-new boundary map.
 */
package org.ralbebex.translation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Safety-bounded splice and pointer relocation over an uncompressed RealLive code cross-section. */
final class RealLiveRelocate {
  /**
   * Caps the input code length, the output length and every relocated offset at 8 MiB.
   */
  static final int MAX_CODE = 8 * 1024 * 1024;

  /** Replace half-open ranges and update exactly pointer-sized jump fields. */
  static Result relocate(byte[] code, int[] boundaries, int[] pointers, List<Edit> edits)
      throws IOException {
    if (code == null || code.length == 0 || code.length > MAX_CODE) {
      throw bad("Code size outside profile");
    }
    if (boundaries == null
        || boundaries.length < 2
        || boundaries.length > 100001
        || boundaries[0] != 0
        || boundaries[boundaries.length - 1] != code.length) {
      throw bad("Complete boundaries required");
    }
    int[] oldBounds = boundaries.clone();
    for (int index = 1; index < oldBounds.length; index++) {
      if (oldBounds[index] <= oldBounds[index - 1]) {
        throw bad("Boundaries must increase");
      }
    }
    if (pointers == null
        || pointers.length > 100000
        || edits == null
        || edits.size() > 20000) {
      throw bad("Record count outside profile");
    }
    // Pointers are sorted on a copy, so targets[i] below lines up with the sorted oldPointers[i],
    // not with the caller's order.
    int[] oldPointers = pointers.clone();
    int[] targets = new int[pointers.length];
    Arrays.sort(oldPointers);
    for (int i = 0; i < oldPointers.length; i++) {
      int p = oldPointers[i];
      if (p < 0 || p > code.length - 4) {
        throw bad("Pointer outside code");
      }
      if (i > 0 && p < oldPointers[i - 1] + 4) {
        throw bad("Duplicate or overlapping pointers");
      }
      // upper gives the first boundary after p, which is the end of p's element. With bounds
      // {0,10,20} and p=8, that end is 10 < 12, so the pointer is rejected.
      if (oldBounds[upper(oldBounds, p)] < p + 4) {
        throw bad("Pointer crosses boundary");
      }
      int target = readInt(code, p);
      // A target must be an element start. A negative target, a target between boundaries, or the
      // final end offset all fail here.
      int element = Arrays.binarySearch(oldBounds, target);
      if (element < 0 || element == oldBounds.length - 1) {
        throw bad("Jump target is not an element");
      }
      targets[i] = target;
    }
    List<Edit> copies = new ArrayList<>();
    long grossEditBytes = 0;
    long outputSize = code.length;
    for (Edit edit : edits) {
      if (edit == null
          || edit.value == null
          || edit.start < 0
          || edit.start >= edit.end
          || edit.end > code.length) {
        throw bad("Invalid replacement");
      }
      if (oldBounds[upper(oldBounds, edit.start)] < edit.end) {
        throw bad("Replacement crosses boundary");
      }
      // next counts the pointers starting at or before the edit's last byte. With a pointer at 6
      // and an edit [8,12), 6+4=10 > 8 means an overlap.
      int next = upper(oldPointers, edit.end - 1);
      if (next > 0 && oldPointers[next - 1] + 4 > edit.start) {
        throw bad("Replacement overlaps pointer");
      }
      if (edit.value.length > MAX_CODE) {
        throw bad("Replacement size outside profile");
      }
      grossEditBytes += edit.value.length;
      // Prevent a hostile caller from forcing an unbounded temporary array
      // before aggregate-output validation.
      if (grossEditBytes > code.length + (long) MAX_CODE) {
        throw bad("Aggregate replacement size outside profile");
      }
      copies.add(new Edit(edit.start, edit.end, edit.value.clone()));
      // Net size change is kept in a long, so many large edits cannot overflow before the range
      // check.
      outputSize += edit.value.length - (edit.end - edit.start);
    }
    copies.sort(Comparator.comparingInt(edit -> edit.start));
    // Edits that only touch (end equals the next start) are allowed. Any shared byte is rejected.
    for (int i = 1; i < copies.size(); i++) {
      if (copies.get(i - 1).end > copies.get(i).start) {
        throw bad("Overlapping replacements");
      }
    }
    if (outputSize <= 0 || outputSize > MAX_CODE) {
      throw bad("Output size outside profile");
    }
    int[] ends = new int[copies.size()];
    // deltas[i] is the total size change of the first i sorted edits. deltas[0] is 0, and ends is
    // their parallel end offsets.
    long[] deltas = new long[copies.size() + 1];
    for (int i = 0; i < copies.size(); i++) {
      Edit edit = copies.get(i);
      ends[i] = edit.end;
      deltas[i + 1] = deltas[i] + edit.value.length - (edit.end - edit.start);
    }
    Map<Integer, Integer> offsets = new LinkedHashMap<>();
    Set<Integer> seen = new HashSet<>();
    // Boundaries are visited in ascending order, so the LinkedHashMap keeps them sorted. If an
    // element shrinks to zero bytes, two boundaries collide. For example, an edit [10,20) with an
    // empty value maps both 10 and 20 to 10.
    for (int boundary : oldBounds) {
      int shifted = mapped(boundary, ends, deltas);
      if (!seen.add(shifted)) {
        throw bad("Removed whole element");
      }
      offsets.put(boundary, shifted);
    }
    ByteArrayOutputStream stream = new ByteArrayOutputStream((int) outputSize);
    int cursor = 0;
    for (Edit edit : copies) {
      stream.write(code, cursor, edit.start - cursor);
      stream.write(edit.value, 0, edit.value.length);
      cursor = edit.end;
    }
    stream.write(code, cursor, code.length - cursor);
    byte[] out = stream.toByteArray();
    // Pointers never lie inside an edit, so their old bytes were copied unchanged and are
    // overwritten here in little-endian order. offsets.get always succeeds because every target
    // was proven to be a boundary.
    for (int i = 0; i < oldPointers.length; i++) {
      int mappedPointer = mapped(oldPointers[i], ends, deltas);
      int mappedTarget = offsets.get(targets[i]);
      for (int b = 0; b < 4; b++) {
        out[mappedPointer + b] = (byte) (mappedTarget >>> (b * 8));
      }
    }
    return new Result(out, offsets);
  }

  /**
   * Replaces the half-open old range [start,end), which must be non-empty, with value. value may
   * be empty, which deletes the range.
   */
  static final class Edit {
    final int start;
    final int end;
    final byte[] value;

    Edit(int start, int end, byte[] value) {
      this.start = start;
      this.end = end;
      this.value = value;
    }
  }

  /**
   * Holds the spliced code and the map from each old boundary to its new offset.
   */
  static final class Result {
    final byte[] code;
    final Map<Integer, Integer> offsets;

    Result(byte[] code, Map<Integer, Integer> offsets) {
      this.code = code;
      this.offsets = offsets;
    }
  }

  private static int mapped(int offset, int[] ends, long[] deltas) throws IOException {
    // upper(ends, offset) counts the edits ending at or before offset. Example: edit [4,8) becomes
    // 6 bytes, so the delta is +2. Offset 8 maps to 10, while offset 4 keeps only the earlier
    // deltas and stays 4.
    long value = offset + deltas[upper(ends, offset)];
    if (value < 0 || value > MAX_CODE) {
      throw bad("Relocated offset outside profile");
    }
    return (int) value;
  }

  /**
   * Returns the first index whose value is greater than value, or values.length if there is none;
   * values must be ascending. For {0,10,20}, upper(10) is 2 and upper(-1) is 0.
   */
  private static int upper(int[] values, int value) {
    int low = 0;
    int high = values.length;
    while (low < high) {
      int mid = (low + high) >>> 1;
      if (values[mid] <= value) {
        low = mid + 1;
      } else {
        high = mid;
      }
    }
    return low;
  }

  /**
   * Little-endian. The top byte is left unmasked, so the result is signed.
   */
  private static int readInt(byte[] data, int offset) {
    return (data[offset] & 255)
        | ((data[offset + 1] & 255) << 8)
        | ((data[offset + 2] & 255) << 16)
        | (data[offset + 3] << 24);
  }

  private static IOException bad(String message) {
    return new IOException(message);
  }
}
