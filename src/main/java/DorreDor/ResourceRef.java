/*
 * Pairs a resource value with major and minor numbers, taken from a header or copied from another
 * reference.
 */
package DorreDor;

class ResourceRef {
   public ResourceValue value;
   public short major;
   public short minor;

   public ResourceRef() {
   }

   public ResourceRef(ResourceHeader header) {
      this.value = header.getValue();
      this.major = header.getMajor();
      this.minor = header.getMinor();
   }

   public ResourceRef copy() {
      ResourceRef result = new ResourceRef();
      result.major = this.major;
      result.minor = this.minor;
      // The value is copied through its own copy method, so value must be non-null.
      result.value = this.value.copy();
      return result;
   }
}
