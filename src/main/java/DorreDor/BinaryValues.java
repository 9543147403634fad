package DorreDor;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Values in the binary protocol of prepared statements (MySQL type codes). Read values are Long,
 * Double, or String (text, decimals, and dates as 'yyyy-MM-dd HH:mm:ss').
 */
public class BinaryValues {
  public static void write(int type, PacketWriter w, int charsetId, String value) {
    if (value == null) {
      return; // NULL is marked in the row's NULL bitmap
    }
    switch (type) {
    case 1:
      w.writeLong(toLong(value), 1);
      break;
    case 2:
    case 13:
      w.writeLong(toLong(value), 2);
      break;
    case 3:
    case 9:
      w.writeLong(toLong(value), 4);
      break;
    case 8:
      w.writeLong(toLong(value), 8);
      break;
    case 4:
      w.writeInt4(Float.floatToIntBits(Float.parseFloat(value)));
      break;
    case 5:
      w.writeLong(Double.doubleToLongBits(Double.parseDouble(value)), 8);
      break;
    case 7:
    case 10:
    case 12:
      writeDate(w, numbers(value, 7));
      break;
    case 11:
      writeTime(w, value);
      break;
    default:
      w.writeLengthEncodedString(value, charsetId);
    }
  }

  public static Object read(int type, PacketReader r, int charsetId) throws IOException {
    switch (type) {
    case 1:
      return (long) (byte) r.readInt1();
    case 2:
      return (long) (short) r.readInt2();
    case 13:
      return (long) r.readInt2();
    case 3:
    case 9:
      return (long) r.readInt4();
    case 8:
      long lo = r.readUnsignedInt4();
      return lo | ((long) r.readInt4() << 32);
    case 4:
      return (double) Float.intBitsToFloat(r.readInt4());
    case 5:
      long bits = r.readUnsignedInt4();
      return Double.longBitsToDouble(bits | ((long) r.readInt4() << 32));
    case 6:
      return null;
    case 7:
    case 10:
    case 12: {
      int n = r.readInt1();
      int[] f = new int[7];
      for (int i = 0; i < 6 && n >= 4; i++) f[i] = i == 0 ? r.readInt2() : (i < 3 || n >= 7) ? r.readInt1() : 0;
      f[6] = n >= 11 ? r.readInt4() : 0;
      String s = String.format("%04d-%02d-%02d", f[0], f[1], f[2]);
      return type == 10 ? s : s + String.format(" %02d:%02d:%02d", f[3], f[4], f[5])
          + (f[6] > 0 ? String.format(".%06d", f[6]) : "");
    }
    case 11: {
      int n = r.readInt1();
      if (n == 0) return "00:00:00";
      boolean neg = r.readInt1() == 1;
      long h = r.readUnsignedInt4() * 24 + r.readInt1();
      String s = String.format("%s%02d:%02d:%02d", neg ? "-" : "", h, r.readInt1(), r.readInt1());
      return n >= 12 ? s + String.format(".%06d", r.readInt4()) : s;
    }
    default:
      long len = r.readLengthEncodedInt();
      return len < 0 ? null : new String(r.readBytes((int) len), MysqlCharset.javaCharset(charsetId));
    }
  }

  private static long toLong(String v) {
    try {
      return Long.parseLong(v.trim());
    } catch (NumberFormatException e) {
      if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
        return v.equalsIgnoreCase("true") ? 1 : 0;
      }
      return new BigDecimal(v.trim()).longValue();
    }
  }

  /** The digit groups of a date/time text: year, month, day, hour, minute, second, fraction. */
  private static long[] numbers(String v, int max) {
    long[] f = new long[max];
    String[] parts = v.trim().split("[^0-9]+");
    for (int i = 0, j = 0; i < parts.length && j < max; i++) {
      if (parts[i].length() > 0) {
        f[j] = Long.parseLong(j == 6 ? (parts[i] + "000000").substring(0, 6) : parts[i]);
        j++;
      }
    }
    return f;
  }

  private static void writeDate(PacketWriter w, long[] f) {
    int n = f[6] != 0 ? 11 : (f[3] | f[4] | f[5]) != 0 ? 7 : 4;
    w.writeByte(n);
    w.writeInt2((int) f[0]);
    w.writeByte((int) f[1]);
    w.writeByte((int) f[2]);
    if (n >= 7) {
      w.writeByte((int) f[3]);
      w.writeByte((int) f[4]);
      w.writeByte((int) f[5]);
    }
    if (n == 11) {
      w.writeInt4((int) f[6]);
    }
  }

  /** hh:mm:ss (hours may pass 24), fractions dropped. */
  private static void writeTime(PacketWriter w, String v) {
    long[] f = numbers(v, 3);
    w.writeByte(8);
    w.writeByte(v.trim().startsWith("-") ? 1 : 0);
    w.writeInt4((int) (f[0] / 24));
    w.writeByte((int) (f[0] % 24));
    w.writeByte((int) f[1]);
    w.writeByte((int) f[2]);
  }
}
