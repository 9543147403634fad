package DorreDor;

/**
 * Holds two objects side by side.
 */
public class PairBase {
   private final Object first;
   private final Object second;

   /**
    * Either value may be null; nothing is checked.
    */
   public PairBase(Object first, Object second) {
      this.first = first;
      this.second = second;
   }
}
