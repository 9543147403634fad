package DorreDor;

import java.nio.charset.StandardCharsets;

/**
 * A message read as "Name: value" header lines up to the first empty line; its identifier is the
 * Message-ID header.
 */
public class ParsedMessage {
   private String identifier = "";

   public ParsedMessage(byte[] message) throws InvalidValueException {
      if (message == null || message.length == 0) {
         throw new InvalidValueException("Empty message.");
      }
      // ISO-8859-1 maps every byte to one char, so decoding cannot fail; both CRLF and LF end a
      // line.
      for (String line : new String(message, StandardCharsets.ISO_8859_1).split("\r?\n")) {
         // The first empty line ends the headers, and the body is never read.
         if (line.isEmpty()) {
            break;
         }
         int colon = line.indexOf(':');
         // A colon at index 0 means an empty header name, which is refused like a line with no
         // colon.
         if (colon <= 0) {
            throw new InvalidValueException("Invalid header line: " + line);
         }
         if (line.substring(0, colon).trim().equalsIgnoreCase("Message-ID")) {
            // A later Message-ID replaces an earlier one; with none the identifier stays empty.
            this.identifier = line.substring(colon + 1).trim();
         }
      }
   }

   public String getIdentifier() {
      return this.identifier;
   }
}
