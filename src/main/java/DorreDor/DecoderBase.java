package DorreDor;

/**
 * One DER element decoded from input that may arrive in parts: the header, then the content. This
 * plain decoder keeps the content as bytes; subclasses read it as nested elements.
 */
public class DecoderBase {
  int expectedTag = -1; // -1 takes any tag
  protected boolean complete;
  protected int tag = -1;
  int length = -1;
  byte[] content = new byte[0];
  int got; // content bytes taken so far
  /**
   * Room for the tag, the first length byte and up to four more length bytes; parseHeader rejects
   * longer forms.
   */
  private final byte[] head = new byte[6];
  private int headLength;
  private byte[] last; // where the last step over the content ended
  private int lastOffset;

  public void encodeTo(EncodeBuffer out) throws DecodeException {
    out.append(tag < 0 ? expectedTag : tag, content, 0, content.length);
  }

  public void encode(EncodeBuffer out) throws DecodeException {
    encodeTo(out);
  }

  protected boolean accepts(int tag) {
    return expectedTag < 0 || tag == expectedTag;
  }

  // Decodes from data[offset]; returns the offset reached, the end of data while incomplete
  public int decode(byte data[], int offset) throws DecodeException {
    if (complete) return offset;
    if (length < 0) {
      int[] h = null;
      // Header bytes are collected one at a time, across calls if needed, until parseHeader can
      // read them.
      while (h == null && offset < data.length) {
        head[headLength++] = data[offset++];
        h = EncodeBuffer.parseHeader(head, 0, headLength);
      }
      // The header is still incomplete: all input was taken, and the next call goes on from the
      // next part.
      if (h == null) return offset;
      if (!accepts(h[0])) throw new DecodeException(222, "Type validation error: unexpected tag " + h[0] + ".");
      tag = h[0];
      length = h[1];
      last = data;
      // Marks where the content starts, so sync counts taken content from here.
      lastOffset = offset;
    }
    sync(data, offset);
    return decodeContent(data, offset);
  }

  // Counts the content that nested decoders took since the last step; returns the content taken
  int sync(byte data[], int offset) throws DecodeException {
    // Within one array, lastOffset to offset was taken. When a new array arrives, the old one
    // counts as taken to its end.
    got += (data == last ? offset : last.length) - lastOffset;
    if (got > length) throw new DecodeException(222, "DER element overruns its length.");
    last = data;
    lastOffset = offset;
    return got;
  }

  // Takes the rest of the content as bytes
  int decodeRemainder(byte data[], int offset) throws DecodeException {
    // Takes no more than the content still owed and no more than this part holds. Length 10, got 4
    // and 3 bytes left in the part gives 3.
    int n = Math.min(length - sync(data, offset), data.length - offset);
    if (content.length != length) content = new byte[length];
    System.arraycopy(data, offset, content, got, n);
    got += n;
    lastOffset = offset += n;
    // Complete only once all length bytes are in; a zero length completes at once.
    complete = got == length;
    return offset;
  }

  protected int decodeContent(byte data[], int offset) throws DecodeException {
    return decodeRemainder(data, offset);
  }
}
