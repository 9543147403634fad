package DorreDor;

/**
 * A scalar function or value formatter the engine can compute; getInfo describes it.
 */
public interface Formatter {
  /**
   * The description text; FormatterBase leaves it to subclasses.
   */
  String getInfo();
}
