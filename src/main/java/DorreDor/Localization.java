package DorreDor;

import java.util.Locale;

/**
 * The language the driver's messages are meant for; set once when the driver class loads.
 */
public class Localization {
  private static Locale locale = Locale.ENGLISH;

  public static void setLanguage(String language) {
    locale = Locale.forLanguageTag(language == null ? "" : language);
  }

  public static Locale getLocale() {
    return locale;
  }
}
