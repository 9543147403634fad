package DorreDor;

import java.util.zip.DataFormatException;

/**
 * Inflater of stored, fixed and dynamic Huffman blocks, with the length and distance tables the
 * subclass sets (so the same code reads deflate and Deflate64).
 */
public abstract class AbstractCompressor {
  protected int bitBuffer;
  protected int bitCount;
  protected int state; // 0 reading blocks, 1 after the final block
  protected OutputBuffer output;
  protected SlidingWindow window;
  protected int[] lengthBase = new int[29], lengthExtraBits = new int[29];
  protected int[] distBase = new int[32], distExtraBits = new int[32];
  private byte[] input;
  private int inputPosition;

  /**
   * Order in which a dynamic block header lists the code lengths of the 19 code-length symbols, as
   * deflate defines it.
   */
  private static final int[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

  protected abstract void initTables();

  // Inflates a whole stream; returns all bytes inflated up to its final block
  public byte[] inflate(byte[] data) throws DataFormatException {
    input = data;
    inputPosition = 0;
    // The loop ends after the block whose first bit is 1. State is never reset here, so a second
    // call on the same object returns the output at once.
    while (state == 0) {
      state = bits(1);
      int type = bits(2);
      if (type == 0) stored();
      else if (type == 1) codes(fixedLiterals(), table(fill(5, 32), 0, 32));
      else if (type == 2) dynamic();
      else throw new DataFormatException("Invalid block type.");
    }
    return output.toByteArray();
  }

  /**
   * Reads n bits least-significant first; n = 0 returns 0 without consuming input. After a read,
   * fewer than 8 bits stay buffered, all from the current byte.
   */
  private int bits(int n) throws DataFormatException {
    for (; bitCount < n; bitCount += 8) {
      if (inputPosition >= input.length) throw new DataFormatException("Unexpected end of data.");
      bitBuffer |= (input[inputPosition++] & 0xFF) << bitCount;
    }
    int value = bitBuffer & ((1 << n) - 1);
    bitBuffer >>>= n;
    bitCount -= n;
    return value;
  }

  private void put(int b) {
    window.add(b);
    output.write(b);
  }

  private void stored() throws DataFormatException {
    // The buffered bits are the rest of the current byte, so clearing them moves to the next byte
    // boundary.
    bitBuffer = bitCount = 0; // to the byte boundary
    int len = bits(16);
    // The second 16 bits must be the one's complement of the length, e.g. length 5 needs 0xFFFA.
    if (bits(16) != (~len & 0xFFFF)) throw new DataFormatException("Invalid stored block length.");
    while (len-- > 0) put(bits(8));
  }

  private static int[] fill(int length, int n) {
    int[] lengths = new int[n];
    java.util.Arrays.fill(lengths, length);
    return lengths;
  }

  private static int[] fixedLiterals() throws DataFormatException {
    int[] lengths = fill(8, 288);
    // Fixed literal lengths are 8 bits for 0-143, 9 for 144-255, 7 for 256-279 and 8 for 280-287.
    java.util.Arrays.fill(lengths, 144, 256, 9);
    java.util.Arrays.fill(lengths, 256, 280, 7);
    return table(lengths, 0, 288);
  }

  private void dynamic() throws DataFormatException {
    // HLIT gives 257-288 literal codes, HDIST 1-32 distance codes, HCLEN 4-19 code-length codes.
    int literals = bits(5) + 257, distances = bits(5) + 1, count = bits(4) + 4;
    int[] lengths = new int[19];
    for (int i = 0; i < count; i++) lengths[ORDER[i]] = bits(3);
    int[] lengthCodes = table(lengths, 0, 19);
    lengths = new int[literals + distances];
    for (int i = 0; i < lengths.length; ) {
      int symbol = decode(lengthCodes), repeat = 1, value = 0;
      if (symbol < 16) value = symbol;
      else if (symbol == 16) {
        // Symbol 16 repeats the previous length 3-6 times, so it cannot come first. 17 gives 3-10
        // zeros, 18 gives 11-138.
        if (i == 0) throw new DataFormatException("Repeat with no length.");
        value = lengths[i - 1];
        repeat = 3 + bits(2);
      } else repeat = symbol == 17 ? 3 + bits(3) : 11 + bits(7);
      // Literal and distance lengths form one sequence, so a repeat may cross from one into the
      // other but not past the end.
      if (i + repeat > lengths.length) throw new DataFormatException("Too many code lengths.");
      while (repeat-- > 0) lengths[i++] = value;
    }
    codes(table(lengths, 0, literals), table(lengths, literals, distances));
  }

  // Decoding table: counts per length (0-15), then the symbols in code order
  private static int[] table(int[] lengths, int from, int n) throws DataFormatException {
    // For example, lengths {2,1,3,3} give counts [0,1,1,2] in the first slots, then symbols
    // 1,0,2,3. Slot 0 counts unused symbols and is never read by decode().
    int[] table = new int[16 + n], offsets = new int[16];
    for (int i = 0; i < n; i++) table[lengths[from + i]]++;
    for (int len = 1, left = 1; len < 16; len++) {
      // "left" is the number of codes still free at this length; below zero, the lengths ask for
      // more codes than exist. Incomplete codes are accepted.
      if ((left = 2 * left - table[len]) < 0) throw new DataFormatException("Over-subscribed code.");
      if (len < 15) offsets[len + 1] = offsets[len] + table[len];
    }
    for (int i = 0; i < n; i++) if (lengths[from + i] > 0) table[16 + offsets[lengths[from + i]]++] = i;
    return table;
  }

  private int decode(int[] table) throws DataFormatException {
    // Canonical decoding: Huffman codes arrive most-significant bit first, one bit per step, and
    // are compared against the first code of each length.
    for (int len = 1, code = 0, first = 0, index = 16; len < 16; len++) {
      code |= bits(1);
      if (code - table[len] < first) return table[index + code - first];
      index += table[len];
      first = (first + table[len]) << 1;
      code <<= 1;
    }
    throw new DataFormatException("Invalid Huffman code.");
  }

  private void codes(int[] literals, int[] distances) throws DataFormatException {
    for (int symbol; (symbol = decode(literals)) != 256; ) {
      if (symbol < 256) {
        put(symbol);
        continue;
      }
      // Length symbols are 257-285; higher ones would index past the 29-entry tables.
      if ((symbol -= 257) >= 29) throw new DataFormatException("Invalid length code.");
      int len = lengthBase[symbol] + bits(lengthExtraBits[symbol]), code = decode(distances);
      if (code >= 32) throw new DataFormatException("Invalid distance code.");
      int distance = distBase[code] + bits(distExtraBits[code]);
      while (len-- > 0) put(window.get(distance));
    }
  }
}
