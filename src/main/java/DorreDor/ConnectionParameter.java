/*
 * Holds a named connection parameter with address, secret, type and value, and keeps an empty flag
 * in step with the secret.
 */
package DorreDor;

public class ConnectionParameter extends CloneableObject {
   private String name;
   private String address;
   private String secret;
   private String type;
   private boolean empty;
   private String value;

   public ConnectionParameter() {
   }

   public ConnectionParameter(String address, String secret) {
      this.setAddress(address);
      this.setSecret(secret);
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getAddress() {
      return this.address;
   }

   public void setAddress(String address) {
      this.address = address;
   }

   public String getSecret() {
      return this.secret;
   }

   public void setSecret(String secret) {
      this.secret = secret;
      // The flag is recomputed on every secret change, so a null or empty secret marks the
      // parameter empty.
      this.empty = StringUtil.isNullOrEmpty(secret);
   }

   public String getType() {
      return this.type;
   }

   /**
    * The type can only be set from within the package.
    */
   void setType(String type) {
      this.type = type;
   }

   public boolean isEmpty() {
      return this.empty;
   }

   public void setEmpty(boolean empty) {
      this.empty = empty;
      // Setting empty to true also clears the secret to an empty string; setting it to false
      // leaves the secret unchanged.
      if (empty) {
         this.secret = "";
      }

   }

   public String getValue() {
      return this.value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
