package DorreDor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** MySQL character sets by collation id, and the Java charset that encodes each. */
public class MysqlCharset {
  // Collation id, MySQL name, Java charset; the first entry of a name is its default collation.
  private static final MysqlCharset[] all = {
      new MysqlCharset(8, "latin1", StandardCharsets.ISO_8859_1),
      new MysqlCharset(33, "utf8", StandardCharsets.UTF_8),
      new MysqlCharset(45, "utf8mb4", StandardCharsets.UTF_8),
      new MysqlCharset(63, "binary", StandardCharsets.ISO_8859_1),
      new MysqlCharset(11, "ascii", StandardCharsets.US_ASCII),
      new MysqlCharset(33, "utf8mb3", StandardCharsets.UTF_8),
      new MysqlCharset(46, "utf8mb4", StandardCharsets.UTF_8),
      new MysqlCharset(47, "latin1", StandardCharsets.ISO_8859_1),
      new MysqlCharset(48, "latin1", StandardCharsets.ISO_8859_1),
      new MysqlCharset(83, "utf8", StandardCharsets.UTF_8),
      new MysqlCharset(192, "utf8", StandardCharsets.UTF_8),
      new MysqlCharset(224, "utf8mb4", StandardCharsets.UTF_8),
      new MysqlCharset(255, "utf8mb4", StandardCharsets.UTF_8)};

  private final int id;
  private final String name;
  private final Charset charset;

  private MysqlCharset(int id, String name, Charset charset) {
    this.id = id;
    this.name = name;
    this.charset = charset;
  }

  /** Null when the name is unknown. */
  public static MysqlCharset forName(String name) {
    for (MysqlCharset c : all) {
      if (c.name.equalsIgnoreCase(name)) return c;
    }
    return null;
  }

  /** The charset name of a collation id, null when unknown. */
  public static String nameOf(int id) {
    MysqlCharset c = forId(id);
    return c == null ? null : c.name;
  }

  static MysqlCharset forId(int id) {
    for (MysqlCharset c : all) {
      if (c.id == id) return c;
    }
    return null;
  }

  /** The Java charset of a collation id; UTF-8 when unknown. */
  static Charset javaCharset(int id) {
    MysqlCharset c = forId(id);
    return c == null ? StandardCharsets.UTF_8 : c.charset;
  }

  public int getId() {
    return id;
  }
}
