/*
 * Prepares a compressor by filling the length and distance lookup tables of the DEFLATE format,
 * and starts with an empty bit buffer, a new output buffer, a sliding window of size 65536 and
 * state 0. Each table pairs a base value with a count of extra bits, so the code at index k covers
 * base[k] through base[k] + 2^extra[k] - 1.
 */
package DorreDor;

public class DeflateCompressor extends AbstractCompressor
{
  public DeflateCompressor()
  {
    initTables();
    this.bitBuffer = 0;
    this.bitCount = 0;
    this.output = new OutputBuffer();
    this.window = new SlidingWindow(65536);
    this.state = 0;
  }

  @Override
  protected void initTables()
  {
    // i and j index the base and extra-bit arrays separately and are reset before the distance
    // tables; the inherited arrays must hold at least 29 length and 32 distance entries, or these
    // writes throw ArrayIndexOutOfBoundsException.
    int i = 0;
    int j = 0;

    // Length entry 9 has base 13 and 1 extra bit, so it covers lengths 13 and 14, ending just
    // before entry 10's base of 15.
    lengthBase[(i++)] = 3;
    lengthBase[(i++)] = 4;
    lengthBase[(i++)] = 5;
    lengthBase[(i++)] = 6;
    lengthBase[(i++)] = 7;
    lengthBase[(i++)] = 8;
    lengthBase[(i++)] = 9;
    lengthBase[(i++)] = 10;
    lengthBase[(i++)] = 11;
    lengthBase[(i++)] = 13;
    lengthBase[(i++)] = 15;
    lengthBase[(i++)] = 17;
    lengthBase[(i++)] = 19;
    lengthBase[(i++)] = 23;
    lengthBase[(i++)] = 27;
    lengthBase[(i++)] = 31;
    lengthBase[(i++)] = 35;
    lengthBase[(i++)] = 43;
    lengthBase[(i++)] = 51;
    lengthBase[(i++)] = 59;
    lengthBase[(i++)] = 67;
    lengthBase[(i++)] = 83;
    lengthBase[(i++)] = 99;
    lengthBase[(i++)] = 115;
    lengthBase[(i++)] = 131;
    lengthBase[(i++)] = 163;
    lengthBase[(i++)] = 195;
    lengthBase[(i++)] = 227;
    lengthBase[(i++)] = 3;

    lengthExtraBits[(j++)] = 0;
    lengthExtraBits[(j++)] = 0;
    lengthExtraBits[(j++)] = 0;
    lengthExtraBits[(j++)] = 0;
    lengthExtraBits[(j++)] = 0;
    lengthExtraBits[(j++)] = 0;
    lengthExtraBits[(j++)] = 0;
    lengthExtraBits[(j++)] = 0;
    lengthExtraBits[(j++)] = 1;
    lengthExtraBits[(j++)] = 1;
    lengthExtraBits[(j++)] = 1;
    lengthExtraBits[(j++)] = 1;
    lengthExtraBits[(j++)] = 2;
    lengthExtraBits[(j++)] = 2;
    lengthExtraBits[(j++)] = 2;
    lengthExtraBits[(j++)] = 2;
    lengthExtraBits[(j++)] = 3;
    lengthExtraBits[(j++)] = 3;
    lengthExtraBits[(j++)] = 3;
    lengthExtraBits[(j++)] = 3;
    lengthExtraBits[(j++)] = 4;
    lengthExtraBits[(j++)] = 4;
    lengthExtraBits[(j++)] = 4;
    lengthExtraBits[(j++)] = 4;
    lengthExtraBits[(j++)] = 5;
    lengthExtraBits[(j++)] = 5;
    lengthExtraBits[(j++)] = 5;
    lengthExtraBits[(j++)] = 5;
    lengthExtraBits[(j++)] = 16;

    i = 0;
    j = 0;

    // Distance entry 4 has base 5 and 1 extra bit, covering 5 and 6; the last entry, base 49153
    // with 14 extra bits, reaches 49153 + 16383 = 65536, the window size set in the constructor.
    distBase[(i++)] = 1;
    distBase[(i++)] = 2;
    distBase[(i++)] = 3;
    distBase[(i++)] = 4;
    distBase[(i++)] = 5;
    distBase[(i++)] = 7;
    distBase[(i++)] = 9;
    distBase[(i++)] = 13;
    distBase[(i++)] = 17;
    distBase[(i++)] = 25;
    distBase[(i++)] = 33;
    distBase[(i++)] = 49;
    distBase[(i++)] = 65;
    distBase[(i++)] = 97;
    distBase[(i++)] = 129;
    distBase[(i++)] = 193;
    distBase[(i++)] = 257;
    distBase[(i++)] = 385;
    distBase[(i++)] = 513;
    distBase[(i++)] = 769;
    distBase[(i++)] = 1025;
    distBase[(i++)] = 1537;
    distBase[(i++)] = 2049;
    distBase[(i++)] = 3073;
    distBase[(i++)] = 4097;
    distBase[(i++)] = 6145;
    distBase[(i++)] = 8193;
    distBase[(i++)] = 12289;
    distBase[(i++)] = 16385;
    distBase[(i++)] = 24577;
    distBase[(i++)] = 32769;
    distBase[(i++)] = 49153;

    distExtraBits[(j++)] = 0;
    distExtraBits[(j++)] = 0;
    distExtraBits[(j++)] = 0;
    distExtraBits[(j++)] = 0;
    distExtraBits[(j++)] = 1;
    distExtraBits[(j++)] = 1;
    distExtraBits[(j++)] = 2;
    distExtraBits[(j++)] = 2;
    distExtraBits[(j++)] = 3;
    distExtraBits[(j++)] = 3;
    distExtraBits[(j++)] = 4;
    distExtraBits[(j++)] = 4;
    distExtraBits[(j++)] = 5;
    distExtraBits[(j++)] = 5;
    distExtraBits[(j++)] = 6;
    distExtraBits[(j++)] = 6;
    distExtraBits[(j++)] = 7;
    distExtraBits[(j++)] = 7;
    distExtraBits[(j++)] = 8;
    distExtraBits[(j++)] = 8;
    distExtraBits[(j++)] = 9;
    distExtraBits[(j++)] = 9;
    distExtraBits[(j++)] = 10;
    distExtraBits[(j++)] = 10;
    distExtraBits[(j++)] = 11;
    distExtraBits[(j++)] = 11;
    distExtraBits[(j++)] = 12;
    distExtraBits[(j++)] = 12;
    distExtraBits[(j++)] = 13;
    distExtraBits[(j++)] = 13;
    distExtraBits[(j++)] = 14;
    distExtraBits[(j++)] = 14;
  }
}
