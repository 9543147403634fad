package DorreDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import org.junit.jupiter.api.Test;

/**
 * Checks the encoder's blocks against the JDK inflater, and the decoder against JDK deflate output
 * and a hand-built Deflate64 stream.
 */
class DeflateTest {
  @Test
  void encoderBlocksInflateWithTheJdk() throws Exception {
    Random random = new Random(7);
    byte[] expected = new byte[4 << 20];
    int n = 0;
    DeflateEncoder encoder = new DeflateEncoder();
    for (int i = 0; i < DeflateEncoder.WINDOW_SIZE; i++) {
      boolean full;
      // The first three symbols are literals, so n is positive when a match draws its distance;
      // Random.nextInt(0) would throw.
      if (n < 3 || random.nextBoolean()) {
        expected[n] = (byte) random.nextInt(256);
        full = encoder.addLiteral(expected[n++] & 0xFF);
      } else {
        // Lengths run 3 to 258 and distances 1 to 32768, the full Deflate ranges.
        int len = 3 + random.nextInt(256), dist = 1 + random.nextInt(Math.min(n, 32768));
        // Copying byte by byte lets a match with dist < len repeat its own output, as an inflater
        // does.
        for (int j = 0; j < len; j++, n++) expected[n] = expected[n - dist];
        full = encoder.addMatch(len, dist);
      }
      // The encoder reports full only on the WINDOW_SIZE-th symbol, never earlier.
      assertEquals(i == DeflateEncoder.WINDOW_SIZE - 1, full);
    }
    BitWriter writer = new BitWriter();
    encoder.writeBlock(writer, false);
    // Second block: Fibonacci frequencies, whose plain Huffman code is deeper than 15 bits
    encoder.reset();
    // b = a + (a = b) steps the pair, so the counts run 1, 2, 3, 5, 8, ... up to 2584 for the 17th
    // symbol.
    for (int s = 0, a = 1, b = 2; s < 17; s++, b = a + (a = b))
      for (int j = 0; j < a; j++) encoder.addLiteral(expected[n++] = (byte) ('A' + s));
    encoder.writeBlock(writer, true);
    // Inflater(true) reads raw Deflate with no zlib header or checksum, which is what the
    // BitWriter holds.
    byte[] inflated = new InflaterInputStream(new ByteArrayInputStream(writer.toByteArray()), new Inflater(true))
        .readAllBytes();
    assertArrayEquals(Arrays.copyOf(expected, n), inflated);
  }

  static void fixed(BitWriter w, int code, int bits) {
    // Huffman codes go out most significant bit first while writeBits sends the low bit first, so
    // the low bits are reversed; code 1 in 7 bits becomes 64.
    w.writeBits(Integer.reverse(code) >>> 32 - bits, bits);
  }

  @Test
  void compressorInflatesDeflateAndDeflate64() throws Exception {
    String[] words = {"ledger ", "posting ", "customer ", "item ", "vendor ", "journal ", "entry ", "no. "};
    Random random = new Random(5);
    StringBuilder text = new StringBuilder();
    while (text.length() < 30000) text.append(words[random.nextInt(words.length)]);
    byte[][] inputs = {text.toString().getBytes(), "fixed block fixed block".getBytes(), text.toString().getBytes()};
    for (int type = 0; type < 3; type++) { // stored, fixed, dynamic
      // Level 0 gives stored blocks; at level 9 the short input gets fixed codes and the long one
      // dynamic codes, as the block type assert checks.
      Deflater deflater = new Deflater(type == 0 ? 0 : 9, true);
      deflater.setInput(inputs[type]);
      deflater.finish();
      byte[] packed = new byte[2 * inputs[type].length + 64];
      packed = Arrays.copyOf(packed, deflater.deflate(packed));
      // BTYPE is bits 1 and 2 of the first byte, after BFINAL in bit 0.
      assertEquals(type, packed[0] >> 1 & 3);
      assertArrayEquals(inputs[type], new DeflateCompressor().inflate(packed));
    }

    // Deflate64 codes: length 285 is 3 plus 16 extra bits, distance codes 30 and 31
    byte[] expected = new byte[50000 + 1 + 1000 + 3];
    random.nextBytes(expected);
    BitWriter w = new BitWriter();
    // Three header bits, then five padding bits, so LEN starts on a byte boundary.
    w.writeBits(0, 8); // not final, stored, then to the byte boundary
    w.writeBits(50000, 16);
    w.writeBits(~50000, 16);
    for (int i = 0; i < 50000; i++) w.writeBits(expected[i], 8);
    w.writeBits(3, 3); // final, fixed codes
    // Fixed literals 0 to 143 use 8-bit codes from 0x30, so 'A' is 0x71.
    fixed(w, 0x30 + 'A', 8);
    expected[50000] = 'A';
    // 0xC5 is symbol 285, which in Deflate64 takes 16 extra bits: length 3 + 997 = 1000.
    fixed(w, 0xC5, 8);
    w.writeBits(997, 16);
    // Distance code 31 has base 49153 and 14 extra bits: 49153 + 500 = 49653, the first copy
    // distance below.
    fixed(w, 31, 5);
    w.writeBits(500, 14);
    fixed(w, 1, 7); // 257: length 3
    // Code 30 has base 32769: 32769 + 7 = 32776.
    fixed(w, 30, 5);
    w.writeBits(7, 14);
    // Symbol 256 ends the block.
    fixed(w, 0, 7);
    for (int p = 50001; p < expected.length; p++) expected[p] = expected[p - (p < 51001 ? 49653 : 32776)];
    assertArrayEquals(expected, new DeflateCompressor().inflate(w.toByteArray()));

    // 7 is a final block of reserved type 3; {1, 0} is a stored block cut off before LEN and NLEN.
    assertThrows(DataFormatException.class, () -> new DeflateCompressor().inflate(new byte[] {7}));
    assertThrows(DataFormatException.class, () -> new DeflateCompressor().inflate(new byte[] {1, 0}));
  }
}
