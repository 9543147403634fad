package DorreDor;

/**
 * A scalar function computed from its argument values.
 */
public abstract class FormatterBase implements Formatter {
  /**
   * Arguments arrive as strings; any failure is thrown as a DataException.
   */
  public abstract String evaluate(String[] args) throws DataException;
}
