/*
 * Decides whether a message matches a set of string filters and reports the result through the
 * first slot of a boolean array. An empty filter acts as a wildcard, and a match needs every
 * non-empty filter to agree. The content filter is compared against the identifier parsed from the
 * message bytes. A log buffer collects lines through append and is reset by clear.
 */
package DorreDor;

public class MessageFilter implements MessageMatcher {
   private StringBuffer log = new StringBuffer();
   private byte[] lastMessage;
   private String secondFilter = "";
   private String thirdFilter = "";
   private String firstFilter = "";
   private String contentFilter = "";
   private String lastSecond = "";
   private String lastThird = "";
   private String lastFirst = "";
   private String reserved = "";

   public void clear() {
      this.log = new StringBuffer();
   }

   public void matches(byte[] message, String first, String second, String third, boolean[] matched) {
      this.lastMessage = message;
      this.lastFirst = first;
      this.lastSecond = second;
      this.lastThird = third;
      // A slot that is already true is left alone, so an earlier match is never overridden. The
      // arguments are stored either way.
      if (!matched[0]) {
         // with no filter set nothing matches
         if (this.secondFilter.length() != 0 || this.thirdFilter.length() != 0 || this.firstFilter.length() != 0 || this.contentFilter.length() != 0) {
            if (this.firstFilter.length() == 0 || this.firstFilter.equals(first)) {
               if (this.secondFilter.length() == 0 || this.secondFilter.equals(second)) {
                  if (this.thirdFilter.length() == 0 || this.thirdFilter.equals(third)) {
                     if (this.contentFilter.length() == 0) {
                        matched[0] = true;
                     } else {
                        try {
                           ParsedMessage parsed = new ParsedMessage(message);
                           // Parsing happens only after the three header filters have passed and
                           // only when a content filter is set.
                           if (this.contentFilter.equals(parsed.getIdentifier())) {
                              matched[0] = true;
                           }
                        } catch (InvalidValueException ex) {
                           // a message that cannot be parsed counts as a match
                           matched[0] = true;
                        }

                     }
                  }
               }
            }
         }
      }
   }

   public void append(String line) {
      this.log.append(line + "\r\n");
   }
}
