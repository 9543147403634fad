package DorreDor;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Packs bit fields least significant bit first, as deflate stores them.
 */
public class BitWriter {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private int bits, count;

  // Writes the low nBits (at most 24) of value
  public void writeBits(int value, int nBits) {
    // New bits go just above the pending ones; the mask keeps high bits of value from reaching
    // them.
    bits |= (value & ((1 << nBits) - 1)) << count;
    count += nBits;
    // Full bytes leave low byte first; write keeps only the low 8 bits.
    for (; count >= 8; count -= 8, bits >>>= 8) out.write(bits);
  }

  // The bytes written so far, the last one padded with zero bits
  public byte[] toByteArray() {
    // Pending bits are not flushed, so further writes continue the same partial byte.
    byte[] bytes = Arrays.copyOf(out.toByteArray(), out.size() + (count > 0 ? 1 : 0));
    if (count > 0) bytes[bytes.length - 1] = (byte) bits;
    return bytes;
  }
}
