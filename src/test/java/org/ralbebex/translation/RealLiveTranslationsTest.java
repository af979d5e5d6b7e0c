/*
 * Jobs L1-L2 of the translation library on scenes built with RealLiveScenes: catalog a game
 * folder, render translations that grow and shrink the text, and read the result back with every
 * jump and entrypoint still on the same element; then the catalog refusals and the render of a
 * two-scene archive and of a loose seenNNNN.txt.
 */
package org.ralbebex.translation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test writes SEEN.TXT and Gameexe.ini into a new TemporaryFolder directory through game()
 * and catalogs that directory.
 */
public class RealLiveTranslationsTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private static final RealLiveTranslations.Monitor NONE = () -> {};
  /**
   * This is the smallest Gameexe.ini the catalog accepts here; it is pure ASCII, unlike the
   * accented one that catalogRefusals refuses.
   */
  private static final byte[] INI = "#CAPTION = \"Test\"\n".getBytes(StandardCharsets.US_ASCII);

  @Test
  public void catalogRenderAndReadBackKeepJumps() throws Exception {
    RealLiveScenes.Code code = RealLiveScenes.sample();
    // Entrypoint 0 is offset 0 and entrypoint 1 is the "leave" label, so jumps() can check that an
    // entrypoint stays on its element too.
    byte[] scene = RealLiveScenes.scenario(code.build(), 0, code.at("leave"));
    byte[] seen = RealLiveScenes.archive(Map.of(1, scene));
    // Entries come in code order: the opening text, both choices of the select, then both answers.
    List<Object> entries = entries(game("SEEN.TXT", seen, INI));
    assertEquals(
        Arrays.asList("1 text Hello from RalbeBex.", "1 choice Stay", "1 choice Leave",
            "1 text You stay.", "1 text You leave."),
        summary(entries));
    // These are the element indices of every jump target and of entrypoint 1 before any text
    // changes.
    int[] jumps = jumps(scene);
    // A longer and a shorter translation of the text before and between the jump targets.
    String[][] cases = {
      {"Bonjour de la part de RalbeBex, tres longuement.", "Rester ici", "D'accord, je reste."},
      {"Salut.", "Oui", "Ok"}
    };
    for (String[] values : cases) {
      Map<String, String> translations = new HashMap<>();
      // Only entries 0, 1 and 3 get a translation; "Leave" and "You leave." stay as they are.
      translations.put(id(entries, 0), values[0]);
      translations.put(id(entries, 1), values[1]);
      translations.put(id(entries, 3), values[2]);
      byte[] rendered = RealLiveTranslations.render(seen, entries, translations, NONE);
      // Choices come back with the trailing space the writer adds for the native tokenizer.
      assertEquals(
          Arrays.asList("1 text " + values[0], "1 choice " + values[1] + " ", "1 choice Leave",
              "1 text " + values[2], "1 text You leave."),
          summary(entries(game("SEEN.TXT", rendered, INI))));
      // The scene's length must change, yet every jump target and entrypoint 1 must land on the
      // same element index as before.
      byte[] after = scene(rendered, 1);
      assertNotEquals(scene.length, after.length);
      assertArrayEquals(jumps, jumps(after));
    }
  }

  @Test
  public void catalogRefusals() throws Exception {
    byte[] scene = RealLiveScenes.scenario(RealLiveScenes.sample().build());
    byte[] seen = RealLiveScenes.archive(Map.of(1, scene));
    // This folder has Gameexe.ini but no SEEN.TXT, so the catalog must fail.
    File missing = folder.newFolder();
    Files.write(new File(missing, "Gameexe.ini").toPath(), INI);
    assertThrows(IOException.class, () -> catalog(missing));
    // Found under the folded name, refused for its spelling.
    assertThrows(IOException.class, () -> catalog(game("seen.txt", seen, INI)));
    byte[] accented = "#CAPTION = \"Caf\u00e9\"\n".getBytes(StandardCharsets.UTF_8);
    assertThrows(IOException.class, () -> catalog(game("SEEN.TXT", seen, accented)));
    // Scene 2's table slot names scene 1's bytes.
    byte[] aliased = RealLiveScenes.archive(Map.of(1, scene, 2, scene));
    // Slot 2's offset at byte 16 is overwritten with slot 1's offset at byte 8; both scenes have
    // the same length, so slot 2 now covers exactly scene 1's bytes.
    RealLiveScenes.put(aliased, 16, RealLiveScenes.u32(aliased, 8));
    assertThrows(IOException.class, () -> catalog(game("SEEN.TXT", aliased, INI)));
  }

  @Test
  public void rendersArchiveOfTwoScenesAndLooseScene() throws Exception {
    byte[] first = RealLiveScenes.scenario(RealLiveScenes.sample().build());
    byte[] second = RealLiveScenes.scenario(new RealLiveScenes.Code().text("Second.").bytes(0).build());
    byte[] loose = RealLiveScenes.scenario(new RealLiveScenes.Code().text("Loose.").bytes(0).build());
    byte[] seen = RealLiveScenes.archive(Map.of(1, first, 2, second));
    File root = game("SEEN.TXT", seen, INI);
    Files.write(new File(root, "seen0003.txt").toPath(), loose);
    List<Object> entries = entries(root);
    // The archive gives six entries (five from the sample and one from scene 2), and entry 6 comes
    // from seen0003.txt.
    List<Object> archived = new ArrayList<>(entries.subList(0, 6));
    List<Object> looseEntries = entries.subList(6, 7);
    Map<String, String> translations = new HashMap<>();
    // The map holds ids for both files, while each render call gets only the entries of the file
    // it rewrites.
    translations.put(id(entries, 0), "Un premier texte bien plus long.");
    translations.put(id(entries, 6), "Libre.");
    byte[] renderedSeen = RealLiveTranslations.render(seen, archived, translations, NONE);
    byte[] renderedLoose = RealLiveTranslations.render(loose, looseEntries, translations, NONE);
    // Scene 2 moves behind the longer scene 1 and keeps its bytes; the table follows it.
    assertArrayEquals(second, scene(renderedSeen, 2));
    // The rendered files are written into a new folder and cataloged again, so the check goes
    // through the same reader as the original.
    File again = game("SEEN.TXT", renderedSeen, INI);
    Files.write(new File(again, "seen0003.txt").toPath(), renderedLoose);
    List<String> lines = summary(entries(again));
    assertEquals("1 text Un premier texte bien plus long.", lines.get(0));
    assertEquals(Arrays.asList("2 text Second.", "3 text Libre."), lines.subList(5, 7));
  }

  /** Element index of every jump target, then of entrypoint 1. */
  private static int[] jumps(byte[] scene) throws IOException {
    // read gives the decompressed code, the sorted element start offsets (boundaries) and the
    // offsets of the jump fields in that code (pointers).
    RealLiveScenario.Read read = RealLiveScenario.read(scene, () -> {});
    int[] out = new int[read.parsed.pointers.length + 1];
    for (int index = 0; index < read.parsed.pointers.length; index++) {
      // binarySearch gives the element index only when a target is exactly an element start; a
      // target inside an element gives a negative value that no longer matches.
      out[index] = Arrays.binarySearch(
          read.parsed.boundaries, RealLiveScenes.u32(read.code, read.parsed.pointers[index]));
    }
    // Offset 0x38 is entrypoint 1 in the header, since scenario writes entrypoint n at 0x34 + n *
    // 4.
    out[out.length - 1] = Arrays.binarySearch(read.parsed.boundaries, RealLiveScenes.u32(scene, 0x38));
    return out;
  }

  private static byte[] scene(byte[] archive, int scene) {
    // Each scene has an 8-byte table slot: its offset at scene * 8 and its length 4 bytes later,
    // so scene 2 reads bytes 16 and 20.
    int start = RealLiveScenes.u32(archive, scene * 8);
    return Arrays.copyOfRange(archive, start, start + RealLiveScenes.u32(archive, scene * 8 + 4));
  }

  private File game(String seenName, byte[] seen, byte[] ini) throws IOException {
    File root = folder.newFolder();
    Files.write(new File(root, seenName).toPath(), seen);
    Files.write(new File(root, "Gameexe.ini").toPath(), ini);
    return root;
  }

  private static Map<String, Object> catalog(File root) throws Exception {
    return RealLiveTranslations.catalog(root, "test", NONE);
  }

  @SuppressWarnings("unchecked")
  private static List<Object> entries(File root) throws Exception {
    return (List<Object>) catalog(root).get("entries");
  }

  private static String id(List<Object> entries, int index) {
    return (String) ((Map<?, ?>) entries.get(index)).get("id");
  }

  /**
   * Each entry becomes "scene kind source", e.g. "1 choice Stay", so a single list comparison
   * covers order, kind and text.
   */
  private static List<String> summary(List<Object> entries) {
    List<String> out = new ArrayList<>();
    for (Object entry : entries) {
      Map<?, ?> map = (Map<?, ?>) entry;
      out.add(map.get("scene") + " " + map.get("kind") + " " + map.get("source"));
    }
    return out;
  }
}
