/*
 * Picks the interface language and maps English keys to translated strings. loadLanguage starts
 * from "en"; when the system language differs it loads the "nls" key table and the "nls_" +
 * language value table, pairs them by index, stores the non-empty values and switches language.
 * translate then returns the stored value, or the key itself when there is none.
 */
package mojo;

import net.brinevio.robotek.game.ObjectMap;

final class Localizer {

  static String language;

  private static ObjectMap translations;

  static void loadLanguage() {
    language = "en";

    String active = GameActivity.systemLanguage();

    if (!language.equals(active)) {
      StringTable nls = GameActivity.loadStringTable("nls");

      if (nls != null) {
        StringTable translationTable = GameActivity.loadStringTable("nls_" + active);

        if (translationTable != null) {
          String[] translationKeys = nls.getStrings();
          String[] translationValues = translationTable.getStrings();

          nls.close();
          translationTable.close();

          // Keys and values are matched only by position, so tables of different lengths are
          // skipped and the language stays "en".
          if (translationKeys.length == translationValues.length) {
            translations = new ObjectMap(translationKeys.length);

            for (int i = 0; i < translationKeys.length; i++) {
              String value = translationValues[i];

              if (value != null && value.length() > 0) {
                translations.put(translationKeys[i], value);
              }
            }

            language = active;
          }
        } else {
          nls.close();
        }
      }
    }
  }

  static String translate(String key) {
    if (translations != null) {
      String translation = (String) translations.get(key);

      if (translation != null) {
        key = translation;
      }
    }

    return key;
  }

}
