/*
 * Holds a length that setLength checks against the allowed size ranges in slots, passing rejected
 * lengths to rejectSize.
 */
package DorreDor;

public abstract class SizedKeyHolder {
   protected int length;
   protected KeySizeRange[] slots;

   public int getLength() {
      return this.length;
   }

   public void setLength(int length) throws KeySizeException {
      if (!KeySizeRules.isValid(this.slots, length)) {
         KeySizeRules.rejectSize(this.slots);
      }

      this.length = length;
   }
}
