package DorreDor;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Values in the binary protocol of prepared statements, by MySQL type code. Read values are Long,
 * Double or String (text, decimals, and dates as 'yyyy-MM-dd HH:mm:ss').
 */
public class BinaryValues {
  public static void write(int type, PacketWriter w, int charsetId, String value) {
    int n = size(type);
    if (value == null) return; // NULL is marked in the row's NULL bitmap
    if (n > 0) {
      // An integer column takes true/false as 1/0. Other text goes through BigDecimal, so " 12 "
      // and "3.9" are accepted; longValue drops the fraction, giving 3.
      boolean bool = value.matches("(?i)true|false");
      w.writeLong(bool ? (value.equalsIgnoreCase("true") ? 1 : 0) : new BigDecimal(value.trim()).longValue(), n);
    } else if (type == 4) {
      w.writeInt4(Float.floatToIntBits(Float.parseFloat(value)));
    } else if (type == 5) {
      w.writeLong(Double.doubleToLongBits(Double.parseDouble(value)), 8);
    } else if (type == 7 || type >= 10 && type <= 12) {
      // digit groups: year month day hour minute second fraction (time: hours minutes seconds)
      long[] f = new long[7];
      // A leading minus (negative TIME) is removed before splitting; "12:30:05.5" gives the groups
      // 12, 30, 5, 5.
      String[] parts = value.trim().replaceFirst("^-", "").split("[^0-9]+");
      for (int i = 0; i < parts.length && i < 7; i++) {
        // The fraction is padded or cut to six digits: ".5" becomes 500000 microseconds.
        f[i] = Long.parseLong(i == 6 ? (parts[i] + "00000").substring(0, 6) : parts[i]);
      }
      // For TIME the groups are hours, minutes and seconds; the hours are split into days and
      // hours, so 50 hours is sent as 2 days and 2 hours.
      if (type == 11) {
        w.writeByte(8);
        w.writeByte(value.trim().startsWith("-") ? 1 : 0);
        w.writeInt4((int) (f[0] / 24));
        w.writeByte((int) (f[0] % 24));
        w.writeByte((int) f[1]);
        w.writeByte((int) f[2]);
        return;
      }
      // The length byte gives what follows: 11 with microseconds, 7 with a time of day, 4 for the
      // date alone.
      int len = f[6] != 0 ? 11 : (f[3] | f[4] | f[5]) != 0 ? 7 : 4;
      w.writeByte(len);
      w.writeInt2((int) f[0]);
      for (int i = 1; i < (len == 4 ? 3 : 6); i++) w.writeByte((int) f[i]);
      if (len == 11) w.writeInt4((int) f[6]);
    } else {
      w.writeLengthEncodedString(value, charsetId);
    }
  }

  public static Object read(int type, PacketReader r, int charsetId) throws IOException {
    int n = size(type);
    // Signed integers are sign-extended from n bytes, so a TINY byte 0xFF reads as -1; YEAR (13)
    // stays unsigned.
    if (n > 0) return type == 13 ? r.readLong(2) : r.readLong(n) << (64 - 8 * n) >> (64 - 8 * n);
    // FLOAT is widened so that read returns only Long, Double or String.
    if (type == 4) return (double) Float.intBitsToFloat(r.readInt4());
    if (type == 5) return Double.longBitsToDouble(r.readLong(8));
    if (type == 6) return null;
    if (type == 7 || type == 10 || type == 12) {
      int len = r.readInt1();
      long[] f = new long[7];
      for (int i = 0; i < 7; i++) {
        // A field is present only when the length reaches its group (date 4, time 7, microseconds
        // 11); absent fields read as 0.
        f[i] = len >= (i < 3 ? 4 : i < 6 ? 7 : 11) ? r.readLong(i == 0 ? 2 : i == 6 ? 4 : 1) : 0;
      }
      String s = String.format("%04d-%02d-%02d %02d:%02d:%02d.%06d", f[0], f[1], f[2], f[3], f[4], f[5], f[6]);
      // DATE keeps yyyy-MM-dd; the other types drop an all-zero fraction.
      return type == 10 ? s.substring(0, 10) : s.replaceFirst("\\.0+$", "");
    }
    if (type == 11) {
      int len = r.readInt1();
      boolean neg = len > 0 && r.readInt1() == 1;
      // Days are folded back into hours: 2 days and 2 hours read as 50.
      long h = len > 0 ? r.readUnsignedInt4() * 24 + r.readInt1() : 0;
      int m = len > 0 ? r.readInt1() : 0;
      String s = String.format("%s%02d:%02d:%02d", neg ? "-" : "", h, m, len > 0 ? r.readInt1() : 0);
      // The 4 microsecond bytes of a 12-byte TIME are read and dropped.
      if (len > 8) r.readInt4();
      return s;
    }
    long len = r.readLengthEncodedInt();
    // A negative length gives null.
    return len < 0 ? null : new String(r.readBytes((int) len), MysqlCharset.javaCharset(charsetId));
  }

  /** Bytes of the integer types TINY, SHORT, LONG, LONGLONG, INT24 and YEAR; 0 for others. */
  private static int size(int type) {
    return type == 1 ? 1 : type == 2 || type == 13 ? 2 : type == 3 || type == 9 ? 4 : type == 8 ? 8 : 0;
  }
}
