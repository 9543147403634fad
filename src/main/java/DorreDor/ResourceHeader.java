package DorreDor;

/**
 * A resource's value with its major and minor version.
 */
public class ResourceHeader {
   /**
    * Holds the value object as given, so getValue() returns the same ResourceValue; copy() gives
    * an independent one.
    */
   private final ResourceValue value;
   private final short major;
   private final short minor;

   public ResourceHeader(ResourceValue value, short major, short minor) {
      this.value = value;
      this.major = major;
      this.minor = minor;
   }

   public ResourceValue getValue() {
      return this.value;
   }

   public short getMajor() {
      return this.major;
   }

   public short getMinor() {
      return this.minor;
   }
}
