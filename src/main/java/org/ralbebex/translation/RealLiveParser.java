/*
 * Walks decompressed RealLive code (compiler 10002, empty kidoku table) element by element under
 * the narrow translation profile and returns the element boundaries, the offsets of the 4-byte
 * jump fields and the translatable slots. An element is a no-op (00 or ','), a line marker
 * (\n + u16), an assignment ($ lvalue \ op expression), a command (# + 7 header bytes) from the
 * COMMANDS list, or a text run made of one quoted string. Text runs give "text" slots and the
 * quoted option texts of select commands give "choice" slots; a slot covers the bytes between the
 * quotes. Anything else (@ or ! markers, unquoted text, string parameters, select conditions,
 * other commands, a jump into the middle of an element) is refused with an IOException.
 */
package org.ralbebex.translation;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class RealLiveParser {
  /** Polled while long work runs; throwing from it aborts the work. */
  interface Check {
    void check() throws IOException;
  }

  /** [start, end) are the bytes between the quotes; kind is "text" or "choice". */
  static final class Slot {
    final int start;
    final int end;
    final String kind;
    final String source;

    Slot(int start, int end, String kind, String source) {
      this.start = start;
      this.end = end;
      this.kind = kind;
      this.source = source;
    }
  }

  /**
   * boundaries holds every element start in order plus the code length; pointers holds the offset
   * of every jump field, in code order.
   */
  static final class Parsed {
    final List<Slot> slots;
    final int[] boundaries;
    final int[] pointers;

    Parsed(List<Slot> slots, int[] boundaries, int[] pointers) {
      this.slots = slots;
      this.boundaries = boundaries;
      this.pointers = pointers;
    }
  }

  /**
   * The whitelist, as type:module:opcode packed into (type << 24) | (module << 16) | opcode and
   * kept ascending. 0:1:0-9 carry jump fields, 0:2:0-3 are selects, the rest take at most a list
   * of expression parameters.
   */
  static final int[] COMMANDS = {
    command(0, 1, 0), // goto
    command(0, 1, 1), // goto_if
    command(0, 1, 2), // goto_unless
    command(0, 1, 3), // goto_on
    command(0, 1, 4), // goto_case
    command(0, 1, 5), // gosub
    command(0, 1, 6), // gosub_if
    command(0, 1, 7), // gosub_unless
    command(0, 1, 8), // gosub_on
    command(0, 1, 9), // gosub_case
    command(0, 1, 10), // ret
    command(0, 1, 11), // jump (scenario[, entrypoint])
    command(0, 1, 12), // farcall (scenario[, entrypoint])
    command(0, 1, 13), // rtl
    command(0, 2, 0), // select_w
    command(0, 2, 1), // select
    command(0, 2, 2), // select_s2
    command(0, 2, 3), // select_s
    command(0, 3, 3), // par
    command(0, 3, 17), // pause
    command(0, 3, 151), // msgHide
    command(0, 3, 152), // msgClear
    command(0, 3, 201), // br
    command(0, 3, 205), // spause
    command(0, 3, 210), // page
  };

  /** Expressions deeper than this are refused rather than recursed into. */
  private static final int MAX_DEPTH = 64;

  private final byte[] code;
  private final int encoding;
  private final List<Slot> slots = new ArrayList<>();
  private final List<Integer> pointers = new ArrayList<>();
  private int position;

  private RealLiveParser(byte[] code, int encoding) {
    this.code = code;
    this.encoding = encoding;
  }

  /**
   * encoding 0 reads slot text as ASCII only, encoding 4 as strict UTF-8. At most 100000 elements,
   * as RealLiveRelocate accepts. Every jump field must hold an element start (not the code end).
   */
  static Parsed parse(byte[] code, int encoding, Check check) throws IOException {
    if (code == null || code.length == 0 || code.length > RealLiveRelocate.MAX_CODE) {
      throw bad("代码长度超出范围 / code size outside profile");
    }
    if (encoding != 0 && encoding != 4) {
      throw bad("不支持的文本编码 / unsupported encoding");
    }
    RealLiveParser parser = new RealLiveParser(code, encoding);
    List<Integer> starts = new ArrayList<>();
    while (parser.position < code.length) {
      check.check();
      if (starts.size() == 100000) {
        throw bad("元素过多 / element count outside profile");
      }
      starts.add(parser.position);
      parser.element();
    }
    starts.add(code.length);
    int[] boundaries = starts.stream().mapToInt(Integer::intValue).toArray();
    int[] pointers = parser.pointers.stream().mapToInt(Integer::intValue).toArray();
    for (int pointer : pointers) {
      int target =
          (code[pointer] & 255)
              | (code[pointer + 1] & 255) << 8
              | (code[pointer + 2] & 255) << 16
              | code[pointer + 3] << 24;
      int element = Arrays.binarySearch(boundaries, target);
      if (element < 0 || element == boundaries.length - 1) {
        throw bad("跳转目标不是元素开头 / jump target is not an element start");
      }
    }
    return new Parsed(parser.slots, boundaries, pointers);
  }

  /**
   * True when text can stand between the quotes of a slot and be read back unchanged: no quote,
   * no backslash, no control character (C0, DEL, C1) and no unpaired surrogate. "Oui, merci" is
   * plain; "a\"b" and "line\n" are not.
   */
  static boolean plain(String text) {
    if (text == null) {
      return false;
    }
    for (int index = 0; index < text.length(); index++) {
      char value = text.charAt(index);
      if (value == '"' || value == '\\' || Character.isISOControl(value)) {
        return false;
      }
      if (Character.isHighSurrogate(value)
          && index + 1 < text.length()
          && Character.isLowSurrogate(text.charAt(index + 1))) {
        index++;
      } else if (Character.isSurrogate(value)) {
        return false;
      }
    }
    return true;
  }

  private static int command(int type, int module, int opcode) {
    return type << 24 | module << 16 | opcode;
  }

  /** Reads one element, dispatching on its first byte. */
  private void element() throws IOException {
    int first = at(position);
    if (first == 0x00 || first == ',') {
      position++;
    } else if (first == '\n') {
      line();
    } else if (first == '$') {
      // The lvalue is $ C8 (store) or a memory cell; an integer literal cannot be assigned.
      if (at(position + 1) == 0xff) {
        throw bad("赋值目标无效 / invalid assignment target");
      }
      term(0);
      expect('\\');
      int op = at(position++);
      if (op < 0x14 || op > 0x1e) {
        throw bad("赋值运算符无效 / invalid assignment operator");
      }
      expression(0);
    } else if (first == '#') {
      command();
    } else if (first == '"') {
      quoted("text");
      // The run must end here: a following quote, comma or other text byte would continue it.
      int next = position < code.length ? at(position) : 0;
      if (next != 0 && next != '#' && next != '$' && next != '\n' && next != '@') {
        throw bad("文本格式超出范围 / text run outside profile");
      }
    } else if (first == '@' || first == '!') {
      throw bad("空表无法解析的标记 / marker the empty tables cannot resolve");
    } else {
      throw bad("未加引号的文本 / unquoted text outside profile");
    }
  }

  /** Command header: # type module opcode(u16) argc(u16) overload, then the command's layout. */
  private void command() throws IOException {
    need(8);
    int type = at(position + 1);
    int module = at(position + 2);
    int opcode = u16(position + 3);
    int argc = u16(position + 5);
    int overload = at(position + 7);
    if (Arrays.binarySearch(COMMANDS, command(type, module, opcode)) < 0) {
      throw bad("指令不在白名单 / command outside whitelist " + type + ":" + module + ":" + opcode);
    }
    position += 8;
    if (module == 1 && opcode <= 9) {
      // gosub forms 5-9 share the layouts of goto forms 0-4.
      jump(opcode % 5, argc);
    } else if (module == 2) {
      select(argc, overload);
    } else if (position < code.length && at(position) == '(') {
      parameters();
    }
  }

  /**
   * form 0: target. 1, 2 (if/unless): ( expr ) target. 3 (on): expr { argc targets }.
   * 4 (case): ( expr ) { argc × (( expr ) or (), target) }. argc is only trusted for 3 and 4.
   */
  private void jump(int form, int argc) throws IOException {
    if (form == 1 || form == 2 || form == 4) {
      expect('(');
      expression(0);
      expect(')');
    } else if (form == 3) {
      expression(0);
    }
    if (form < 3) {
      pointer();
      return;
    }
    expect('{');
    for (int item = 0; item < argc; item++) {
      if (form == 4) {
        expect('(');
        if (at(position) != ')') {
          expression(0);
        }
        expect(')');
      }
      pointer();
    }
    expect('}');
  }

  /**
   * Header argc = option count, overload 0; optional ( window ); {; then per option: skipped
   * commas and line markers, the quoted text and a line marker; then line markers and }.
   * Condition blocks before an option are refused (the quote is expected instead).
   */
  private void select(int argc, int overload) throws IOException {
    if (overload != 0) {
      throw bad("选择指令格式超出范围 / select outside profile");
    }
    if (at(position) == '(') {
      position++;
      expression(0);
      expect(')');
    }
    expect('{');
    for (int option = 0; option < argc; option++) {
      while (at(position) == ',' || at(position) == '\n') {
        if (at(position) == ',') {
          position++;
        } else {
          line();
        }
      }
      quoted("choice");
      line();
    }
    while (at(position) == '\n') {
      line();
    }
    expect('}');
  }

  /** Ordinary list ( ... ): expressions only, with commas and line markers skipped. */
  private void parameters() throws IOException {
    expect('(');
    while (true) {
      int next = at(position);
      if (next == ')') {
        position++;
        return;
      } else if (next == ',') {
        position++;
      } else if (next == '\n') {
        line();
      } else if (next == '$' || next == '\\' || next == '(') {
        expression(0);
      } else {
        throw bad("参数不在范围内 / parameter outside profile");
      }
    }
  }

  /** term, then any number of \ op term with a binary operator byte. */
  private void expression(int depth) throws IOException {
    term(depth);
    while (position < code.length && code[position] == '\\') {
      int op = at(position + 1);
      if (!(op <= 0x09 || op >= 0x28 && op <= 0x2d || op == 0x3c || op == 0x3d)) {
        throw bad("运算符无效 / invalid operator");
      }
      position += 2;
      term(depth);
    }
  }

  /** $ FF i32, $ C8, $ bank [ expr ], ( expr ), or \ 00 / \ 01 followed by a term. */
  private void term(int depth) throws IOException {
    if (depth > MAX_DEPTH) {
      throw bad("表达式嵌套过深 / expression too deep");
    }
    int first = at(position);
    if (first == '$') {
      int bank = at(position + 1);
      if (bank == 0xff) {
        need(6);
        position += 6;
      } else if (bank == 0xc8) {
        position += 2;
      } else if (bank(bank)) {
        position += 2;
        expect('[');
        expression(depth + 1);
        expect(']');
      } else {
        throw bad("变量区无效 / invalid memory bank");
      }
    } else if (first == '(') {
      position++;
      expression(depth + 1);
      expect(')');
    } else if (first == '\\' && at(position + 1) <= 1) {
      position += 2;
      term(depth + 1);
    } else {
      throw bad("表达式超出范围 / expression outside profile");
    }
  }

  /**
   * Integer banks A-G and Z in the 32-, 1-, 2-, 4- and 8-bit forms (base + 26 × width: intAb is
   * 0x1A), intL, and the string banks K, M and S.
   */
  private static boolean bank(int value) {
    int base = value % 26;
    return value / 26 <= 4 && (base <= 6 || base == 0x19)
        || value == 0x0b || value == 0x0a || value == 0x0c || value == 0x12;
  }

  /**
   * "..." with the body as a slot. The body is decoded under the file's encoding and must be
   * plain, so a backslash (escape) or control byte in the original is refused.
   */
  private void quoted(String kind) throws IOException {
    expect('"');
    int start = position;
    while (at(position) != '"') {
      position++;
    }
    int end = position++;
    String source;
    if (encoding == 0) {
      for (int index = start; index < end; index++) {
        if (code[index] < 0) {
          throw bad("编码0只接受ASCII文本 / non-ASCII text under encoding 0");
        }
      }
      source = new String(code, start, end - start, StandardCharsets.US_ASCII);
    } else {
      try {
        source =
            StandardCharsets.UTF_8
                .newDecoder()
                .decode(ByteBuffer.wrap(code, start, end - start))
                .toString();
      } catch (CharacterCodingException error) {
        throw bad("文本不是有效UTF-8 / invalid UTF-8 text");
      }
    }
    if (!plain(source)) {
      throw bad("文本含转义或控制字符 / escape or control character in text");
    }
    slots.add(new Slot(start, end, kind, source));
  }

  /** \n + u16 line number. */
  private void line() throws IOException {
    expect('\n');
    need(2);
    position += 2;
  }

  /** Records a 4-byte jump field. */
  private void pointer() throws IOException {
    need(4);
    pointers.add(position);
    position += 4;
  }

  private void expect(int value) throws IOException {
    if (at(position) != value) {
      throw bad("意外的字节 / unexpected byte at " + position);
    }
    position++;
  }

  private void need(int count) throws IOException {
    if (position + count > code.length) {
      throw bad("代码意外结束 / truncated element");
    }
  }

  private int at(int offset) throws IOException {
    if (offset >= code.length) {
      throw bad("代码意外结束 / truncated element");
    }
    return code[offset] & 255;
  }

  private int u16(int offset) throws IOException {
    return at(offset) | at(offset + 1) << 8;
  }

  private static IOException bad(String message) {
    return new IOException("RealLive " + message);
  }
}
