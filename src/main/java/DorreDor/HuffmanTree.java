package DorreDor;

import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * Huffman code of one deflate alphabet, built from the symbol frequencies and limited to maxBits.
 */
class HuffmanTree {
  int[] frequencies;
  int[] lengths;
  int[] codes; // bit-reversed, for least-significant-first writing
  int maxBits;
  BitWriter writer;

  HuffmanTree(int symbols, int maxBits) {
    frequencies = new int[symbols];
    lengths = new int[symbols];
    codes = new int[symbols];
    this.maxBits = maxBits;
  }

  // Code lengths from the frequencies; at least two symbols get a code, as inflaters want
  void buildTree() {
    int n = frequencies.length, used = 0;
    long[] f = new long[n];
    for (int i = 0; i < n; i++) if ((f[i] = frequencies[i]) > 0) used++;
    // With fewer than two used symbols, the lowest unused ones get frequency 1. An all-zero table
    // gets symbols 0 and 1.
    for (int i = 0; used < 2; i++) if (f[i] == 0) {
      f[i] = 1;
      used++;
    }
    while (true) {
      long[] w = Arrays.copyOf(f, 2 * n);
      int[] parent = new int[2 * n];
      // Ties break on index, so the same frequencies always build the same tree.
      PriorityQueue<Integer> queue = new PriorityQueue<>((a, b) -> w[a] != w[b] ? Long.compare(w[a], w[b]) : a - b);
      for (int i = 0; i < n; i++) if (w[i] > 0) queue.add(i);
      int m = n, max = 0;
      while (queue.size() > 1) {
        int a = queue.poll(), b = queue.poll();
        w[m] = w[a] + w[b];
        parent[a] = parent[b] = m;
        queue.add(m++);
      }
      for (int i = 0; i < n; i++) {
        lengths[i] = 0;
        // Depth counts the edges up to the root, which is node m - 1, the last one made.
        if (f[i] > 0) for (int j = i; j != m - 1; j = parent[j]) lengths[i]++;
        max = Math.max(max, lengths[i]);
      }
      if (max <= maxBits) return;
      // Too deep: flatten the frequencies and build again.
      for (int i = 0; i < n; i++) if (f[i] > 0) f[i] = f[i] >> 1 | 1;
    }
  }

  // Canonical codes from the lengths
  void buildCodes() {
    int[] count = new int[maxBits + 1], next = new int[maxBits + 1];
    for (int length : lengths) count[length]++;
    // Unused symbols have length 0 and must not shift the first codes.
    count[0] = 0;
    // Canonical first code for each length. For example, lengths {2, 1, 3, 3} give the codes 10,
    // 0, 110 and 111.
    for (int bits = 1, code = 0; bits <= maxBits; bits++) next[bits] = code = (code + count[bits - 1]) << 1;
    // Reversed because writeBits sends the least significant bit first, while Huffman codes go out
    // most significant bit first; for example, 110 becomes 011.
    for (int i = 0; i < lengths.length; i++)
      if (lengths[i] > 0) codes[i] = Integer.reverse(next[lengths[i]]++) >>> 32 - lengths[i];
  }

  // Symbols to send: up to the last one with a code
  int getCodeCount() {
    int n = lengths.length;
    while (n > 0 && lengths[n - 1] == 0) n--;
    return n;
  }

  void countCodeLengths(CodeLengthTree tree) {
    runs(tree, null);
  }

  void writeTree(BitWriter out, CodeLengthTree tree) {
    runs(tree, out);
  }

  // The code lengths as run-length symbols 0-18 of tree: counted, or written when out is set
  private void runs(CodeLengthTree tree, BitWriter out) {
    for (int i = 0, n = getCodeCount(); i < n; ) {
      int length = lengths[i], run = 1;
      while (i + run < n && lengths[i + run] == length) run++;
      i += run;
      if (length > 0) {
        // A nonzero length is sent once as it is, since 16 can only repeat the previous length.
        put(tree, out, length, 0, 0);
        run--;
      }
      for (int k; run >= 3; run -= k) {
        // 16 repeats a length 3 to 6 times (2 extra bits), 17 gives 3 to 10 zeros (3 bits), and 18
        // gives 11 to 138 zeros (7 bits).
        if (length > 0) put(tree, out, 16, (k = Math.min(run, 6)) - 3, 2);
        else if (run >= 11) put(tree, out, 18, (k = Math.min(run, 138)) - 11, 7);
        else put(tree, out, 17, (k = run) - 3, 3);
      }
      // Leftover runs shorter than three go out as plain lengths.
      for (; run > 0; run--) put(tree, out, length, 0, 0);
    }
  }

  private static void put(CodeLengthTree tree, BitWriter out, int symbol, int extra, int bits) {
    if (out == null) {
      // The counting pass fills the code-length tree's frequencies before its codes exist.
      tree.frequencies[symbol]++;
      return;
    }
    out.writeBits(tree.codes[symbol], tree.lengths[symbol]);
    out.writeBits(extra, bits);
  }

  void setWriter(BitWriter writer) {
    this.writer = writer;
  }

  void writeSymbol(int symbol) {
    // setWriter must have been called first.
    writer.writeBits(codes[symbol], lengths[symbol]);
  }
}
