package DorreDor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** MySQL character sets by collation id, with the Java charset of each. */
public class MysqlCharset {
  private static final Charset UTF8 = StandardCharsets.UTF_8;
  // the first entry of a name is its default collation
  private static final MysqlCharset[] all = {new MysqlCharset(8, "latin1", StandardCharsets.ISO_8859_1),
      new MysqlCharset(33, "utf8", UTF8), new MysqlCharset(45, "utf8mb4", UTF8), new MysqlCharset(63, "binary", null),
      new MysqlCharset(33, "utf8mb3", UTF8), new MysqlCharset(46, "utf8mb4", UTF8), new MysqlCharset(83, "utf8", UTF8),
      new MysqlCharset(224, "utf8mb4", UTF8), new MysqlCharset(255, "utf8mb4", UTF8)};

  private final int id;
  private final String name;
  private final Charset charset;

  private MysqlCharset(int id, String name, Charset charset) {
    this.id = id;
    this.name = name;
    this.charset = charset != null ? charset : StandardCharsets.ISO_8859_1;
  }

  /** Null when the name is unknown. */
  public static MysqlCharset forName(String name) {
    for (MysqlCharset c : all) if (c.name.equalsIgnoreCase(name)) return c;
    return null;
  }

  /** Null when the id is unknown. */
  public static String nameOf(int id) {
    for (MysqlCharset c : all) if (c.id == id) return c.name;
    return null;
  }

  /** UTF-8 when the id is unknown. */
  static Charset javaCharset(int id) {
    for (MysqlCharset c : all) if (c.id == id) return c.charset;
    return UTF8;
  }

  public int getId() { return id; }
}
