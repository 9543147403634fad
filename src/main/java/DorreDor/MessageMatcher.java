package DorreDor;

/**
 * Decides whether a message passes a filter, and keeps a log of lines.
 */
public interface MessageMatcher {
   void clear();

   void matches(byte[] message, String first, String second, String third, boolean[] matched);

   void append(String line);
}
