package DorreDor;

/**
 * The data of a resource; copy() gives an independent copy of it.
 */
public class ResourceValue {
   private final byte[] data;

   /**
    * The array is kept as given, not copied; copy() clones it, and null stays null.
    */
   public ResourceValue(byte[] data) {
      this.data = data;
   }

   public byte[] getData() {
      return this.data;
   }

   public ResourceValue copy() {
      return new ResourceValue(this.data == null ? null : this.data.clone());
   }
}
