package DorreDor;

/**
 * Huffman code of the 19 code-length symbols in a dynamic block header.
 */
class CodeLengthTree extends HuffmanTree {
  CodeLengthTree(int symbols, int maxBits) {
    super(symbols, maxBits);
  }

  // Its frequencies are complete once the trees are counted, so the lengths are built here
  @Override
  void buildCodes() {
    // The lengths must exist before super.buildCodes assigns codes from them.
    buildTree();
    super.buildCodes();
  }
}
