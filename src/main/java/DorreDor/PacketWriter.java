package DorreDor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Writes the little-endian fields of a MySQL packet and frames it with length and sequence id. */
public class PacketWriter {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  public void writeByte(int b) { out.write(b); }
  public void writeInt2(int v) { writeLong(v, 2); }
  public void writeInt4(int v) { writeLong(v, 4); }

  void writeLong(long v, int n) {
    // Writes the low n bytes, least significant first: 513 with n = 2 gives 0x01 0x02.
    for (int i = 0; i < n; i++) out.write((int) (v >>> (8 * i)));
  }

  public void writeBytes(byte[] b) { out.write(b, 0, b.length); }

  public void writeLengthEncodedInt(long v) {
    // One byte only below 251, since 0xFB to 0xFF are markers; 300 becomes 0xFC 0x2C 0x01. A
    // negative value takes the 8-byte form.
    if (v >= 0 && v < 251) {
      out.write((int) v);
    } else if (v >= 0 && v < 0x10000) {
      out.write(0xFC);
      writeLong(v, 2);
    } else if (v >= 0 && v < 0x1000000) {
      out.write(0xFD);
      writeLong(v, 3);
    } else {
      out.write(0xFE);
      writeLong(v, 8);
    }
  }

  public void writeString(String s, int cs) {
    if (s != null) writeBytes(s.getBytes(MysqlCharset.javaCharset(cs)));
  }

  public void writeNullTerminatedString(String s, int cs) {
    writeString(s, cs);
    // A null string still gets its terminator, so it is written as an empty string.
    out.write(0);
  }

  /** A null string is written empty (column definitions); row NULLs use writeNull. */
  public void writeLengthEncodedString(String s, int cs) {
    writeLengthEncodedBytes(s == null ? new byte[0] : s.getBytes(MysqlCharset.javaCharset(cs)));
  }

  void writeLengthEncodedBytes(byte[] b) {
    writeLengthEncodedInt(b.length);
    writeBytes(b);
  }

  public void writeNull() { out.write(0xFB); }

  /** Header (3-byte payload length, sequence id) and payload. */
  public byte[] toPacket(byte seqId) throws IOException {
    // The 3-byte length field cannot describe a larger payload, and a payload of exactly 0xFFFFFF
    // would announce a following packet.
    if (out.size() >= 0xFFFFFF) throw new IOException(Messages.get("The packet is too large."));
    PacketWriter p = new PacketWriter();
    // A 5-byte payload with sequence id 0 gets the header 05 00 00 00.
    p.writeLong(out.size(), 3);
    p.writeByte(seqId);
    p.writeBytes(out.toByteArray());
    return p.out.toByteArray();
  }
}
