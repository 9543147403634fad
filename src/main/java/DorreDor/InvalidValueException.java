package DorreDor;

/**
 * A value that cannot be taken or read.
 */
public class InvalidValueException extends Exception {
   /**
    * A checked exception, so every caller must handle or declare it.
    */
   public InvalidValueException(String message) {
      super(message);
   }
}
