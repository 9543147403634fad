package DorreDor;

import java.util.Arrays;

/**
 * A formatter of one value: the first argument is the value, the others its parameters.
 */
public abstract class AbstractFormatter extends FormatterBase {
  public abstract String format(String value, String[] params) throws DataException;

  @Override
  public String evaluate(String[] args) throws DataException {
    // With no arguments there is no value to format; otherwise params may be empty.
    if (args.length == 0)
      throw ErrorFactory.create("FORMAT", "A value to format is required.", new Object[0]);
    return format(args[0], Arrays.copyOfRange(args, 1, args.length));
  }
}
