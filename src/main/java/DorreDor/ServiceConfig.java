package DorreDor;

/**
 * The operations' view of the "language.service" (LanguageService): its sections by name.
 */
public interface ServiceConfig {
  /**
   * Nothing here says whether an unknown name gives null.
   */
  MetadataRow getSection(String name);

  MetadataRow getRow(String name);
}
