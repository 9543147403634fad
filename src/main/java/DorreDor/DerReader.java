package DorreDor;

import java.util.Arrays;

/** Reads DER elements in order: readElement enters or skips one, readBytes takes an INTEGER's content. */
class DerReader {
  private final byte[] data;
  private int pos;

  DerReader(byte[] data) {
    this.data = data;
  }

  /** Reads the next header: a constructed element is entered, a primitive one skipped. Returns the tag. */
  int readElement() {
    int tag = data[pos] & 255, len = header();
    // Bit 0x20 marks a constructed element. Its content is left in place, so the next read enters
    // its first child.
    if ((tag & 0x20) == 0) pos += len;
    return tag;
  }

  byte[] readBytes() {
    // Only tag 2 (INTEGER) is read. Its content bytes are returned as stored, a leading zero byte
    // included.
    if ((data[pos] & 255) != 2) throw new IllegalArgumentException("Tag " + (data[pos] & 255) + " at " + pos + " is no INTEGER.");
    int len = header();
    pos += len;
    return Arrays.copyOfRange(data, pos - len, pos);
  }

  private int header() {
    if ((data[pos++] & 0x1f) == 0x1f) throw new IllegalArgumentException("Multi-byte tags are not read.");
    int len = data[pos++] & 255;
    if (len >= 0x80) {
      int n = len & 0x7f;
      // Only 1 to 3 length bytes are read; the indefinite form 0x80 is rejected.
      if (n == 0 || n > 3) throw new IllegalArgumentException("Length form " + len + " is not read.");
      for (len = 0; n > 0; n--) len = len << 8 | data[pos++] & 255;
    }
    // Checked against the end of the whole array, not the end of the enclosing element.
    if (len > data.length - pos) throw new IllegalArgumentException("Length " + len + " passes the end.");
    return len;
  }
}
