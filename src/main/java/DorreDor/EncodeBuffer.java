package DorreDor;

import java.util.Arrays;

/**
 * DER buffer: elements are written at its end and read from its read position. A tag set on it
 * wraps the content when the bytes are taken; a nested buffer reads one element of its parent.
 */
public class EncodeBuffer {
  byte[] buffer = new byte[32];
  int start, end, position; // content is buffer[start, end); reading goes on at position
  int tag = -1;
  EncodeBuffer parent;

  public void write(byte[] bytes) {
    write(bytes, 0, bytes.length);
  }

  void write(byte[] bytes, int from, int count) {
    // Grows to at least double the size, so a run of small writes copies the data a bounded number
    // of times.
    if (end + count > buffer.length) buffer = Arrays.copyOf(buffer, Math.max(2 * buffer.length, end + count));
    System.arraycopy(bytes, from, buffer, end, count);
    end += count;
  }

  // Writes one element: tag, length, then len bytes of buf from start
  public void append(int tag, byte[] buf, int start, int len) {
    write(header(tag, len));
    write(buf, start, len);
  }

  // Replaces the content by one element holding it
  public void wrapWithTag(int tag) {
    byte[] content = toByteArray();
    // The copied content already holds any set tag, so the tag is cleared to avoid wrapping twice.
    this.tag = -1;
    start = end = position = 0;
    append(tag, content, 0, content.length);
  }

  public void setTag(int tag) {
    this.tag = tag;
  }

  public int getTag() {
    return tag;
  }

  public byte[] getBuffer() {
    return buffer;
  }

  public int getStart() {
    return start;
  }

  public int getLength() {
    return end - start;
  }

  // The content, wrapped in the tag when one is set
  public byte[] toByteArray() {
    byte[] head = tag < 0 ? new byte[0] : header(tag, end - start);
    byte[] bytes = Arrays.copyOf(head, head.length + end - start);
    System.arraycopy(buffer, start, bytes, head.length, end - start);
    return bytes;
  }

  static byte[] header(int tag, int len) {
    // Lengths below 128 take one byte; otherwise 0x80|n is followed by n big-endian bytes. For
    // example, 300 gives 0x82 0x01 0x2C.
    int n = len < 128 ? 0 : len < 256 ? 1 : len < 65536 ? 2 : len < 1 << 24 ? 3 : 4;
    byte[] head = new byte[2 + n];
    head[0] = (byte) tag;
    head[1] = (byte) (n == 0 ? len : 0x80 | n);
    for (int i = 0; i < n; i++) head[2 + i] = (byte) (len >>> 8 * (n - 1 - i));
    return head;
  }

  // Parses the header at off: {tag, length, header size}, or null when it goes past lim
  static int[] parseHeader(byte[] b, int off, int lim) {
    if (lim - off < 2) return null;
    int tag = b[off] & 0xFF, n = b[off + 1] & 0xFF, len = n;
    // Rejects multi-byte tags, the indefinite length 0x80 and more than 4 length bytes.
    if ((tag & 0x1F) == 0x1F || n == 0x80 || n > 0x84) throw new DecodeException(222, "Unsupported DER header.");
    if (n < 0x80) return new int[] {tag, len, 2};
    n -= 0x80;
    if (lim - off < 2 + n) return null;
    for (int i = len = 0; i < n; i++) len = len << 8 | b[off + 2 + i] & 0xFF;
    // A 4-byte length with the top bit set turns negative in an int and is rejected.
    if (len < 0) throw new DecodeException(222, "Unsupported DER length.");
    return new int[] {tag, len, 2 + n};
  }

  private int[] next() {
    int[] h = parseHeader(buffer, position, end);
    // The whole element must fit before the end of this buffer.
    if (h == null || h[1] > end - position - h[2]) throw new DecodeException(222, "Truncated DER element.");
    return h;
  }

  // Reads the header of the element at the read position and narrows this buffer to its content
  void enter(int tag) {
    int[] h = next();
    if (h[0] != tag) throw new DecodeException(222, "Type validation error: tag " + h[0] + ", expected " + tag + ".");
    // Both the start and the read position move to the content, so the next reads happen inside
    // the element.
    start = position += h[2];
    end = start + h[1];
  }

  // The next element, header included
  byte[] readElement() {
    int[] h = next();
    // The read position moves past the element just returned.
    return Arrays.copyOfRange(buffer, position, position += h[2] + h[1]);
  }

  public boolean isEnd() {
    return position >= end;
  }

  public EncodeBuffer openNested() {
    return nest(new EncodeBuffer());
  }

  <T extends EncodeBuffer> T nest(T nested) {
    // The nested buffer shares the array, so nothing is copied. It reads from the parent's read
    // position up to the parent's end.
    nested.buffer = buffer;
    nested.start = nested.position = position;
    nested.end = end;
    nested.parent = this;
    return nested;
  }

  // Moves the parent past the element this buffer read
  public void closeNested() {
    // After enter, end is the element's end, so the parent resumes right after that element.
    parent.position = end;
  }
}
