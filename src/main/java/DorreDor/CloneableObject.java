package DorreDor;

/**
 * Base for value objects that copy themselves field by field through Object.clone().
 */
public class CloneableObject implements Cloneable {
   @Override
   public Object clone() throws CloneNotSupportedException {
      // Shallow copy: arrays and objects in fields are shared with the clone.
      return super.clone();
   }
}
