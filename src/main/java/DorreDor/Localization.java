package DorreDor;

/**
 * The language of the driver's messages, set when the driver class loads.
 */
public class Localization {
  static String language = "en";

  public static void setLanguage(String language) {
    Localization.language = language;
  }
}
