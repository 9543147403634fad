package DorreDor;

import java.io.EOFException;
import java.io.IOException;

/** Reads the little-endian fields of a MySQL packet. */
public class PacketReader {
  private final byte[] data;
  private int pos;

  /**
   * A null packet reads as empty, so every fixed-size read then throws EOFException.
   */
  public PacketReader(byte[] data) { this.data = data == null ? new byte[0] : data; }
  public int readInt1() throws IOException { return (int) readLong(1); }
  public int readInt2() throws IOException { return (int) readLong(2); }
  public int readInt3() throws IOException { return (int) readLong(3); }
  public int readInt4() throws IOException { return (int) readLong(4); }
  public long readUnsignedInt4() throws IOException { return readLong(4); }

  /** 0xFB (NULL) gives -1. */
  public long readLengthEncodedInt() throws IOException {
    int b = readInt1();
    switch (b) {
    case 0xFB:
      return -1;
    // 0xFC, 0xFD and 0xFE prefix a 2, 3 or 8-byte value; a first byte below 0xFB is the value
    // itself, 250 for 0xFA.
    case 0xFC:
      return readLong(2);
    case 0xFD:
      return readLong(3);
    case 0xFE:
      return readLong(8);
    default:
      return b;
    }
  }

  public byte[] readBytes(int n) throws IOException {
    need(n);
    byte[] b = new byte[Math.max(n, 0)];
    System.arraycopy(data, pos, b, 0, b.length);
    pos += b.length;
    return b;
  }

  public boolean hasRemaining() { return pos < data.length; }

  /** Reads up to a 0 byte or the end of the packet. */
  public String readNullTerminatedString(int charsetId) throws IOException {
    int end = pos;
    while (end < data.length && data[end] != 0) end++;
    String s = new String(data, pos, end - pos, MysqlCharset.javaCharset(charsetId));
    // Skips the 0 byte; with no terminator pos stops at the end rather than one past it.
    pos = Math.min(end + 1, data.length);
    return s;
  }

  /** The rest of the packet as a string. */
  String readRest(int charsetId) {
    // pos never passes the end of the data, so at the end this gives an empty string.
    String s = new String(data, pos, data.length - pos, MysqlCharset.javaCharset(charsetId));
    pos = data.length;
    return s;
  }

  long readLong(int n) throws IOException {
    need(n);
    long v = 0;
    // Little-endian: the bytes 0x01 0x02 give 0x0201, which is 513.
    for (int i = 0; i < n; i++) v |= (data[pos++] & 0xFFL) << (8 * i);
    return v;
  }

  private void need(int n) throws IOException {
    // A negative count is refused as well, so no read moves pos backwards.
    if (n < 0 || pos + n > data.length) throw new EOFException(Messages.get("The packet ends before its fields."));
  }
}
