/*
 * File-name folding shared by the translation readers. pathCase gives the form under which a game
 * file is matched: RealLiveTranslations folds every child name with it, so "seen.TXT" and
 * "SEEN.TXT" meet under the same key and two spellings of one name are caught as ambiguous.
 */
package org.ralbebex.translation;

import java.util.Locale;

final class KagTranslations {
  private KagTranslations() {}

  /**
   * Lower case under Locale.ROOT (so "GAMEEXE.INI" folds to "gameexe.ini" whatever the device
   * language, with no Turkish dotless i), or the name unchanged when keep is true.
   */
  static String pathCase(String name, boolean keep) {
    return keep ? name : name.toLowerCase(Locale.ROOT);
  }
}
