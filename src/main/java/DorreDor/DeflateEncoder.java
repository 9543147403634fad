package DorreDor;

/**
 * Builds one deflate block with dynamic Huffman codes from up to WINDOW_SIZE recorded literals and
 * matches.
 */
public class DeflateEncoder {

    public static final int WINDOW_SIZE = 0x4000;

    byte[] codeLengthOrder = new byte[19];

    HuffmanTree literalTree;
    HuffmanTree distanceTree;
    CodeLengthTree codeLengthTree;

    // Maximum data stored in a block
    byte[] literals; // Literals, or match lengths minus 3
    short[] distances; // Match distance, or zero for literal

    int count;

    // Initialisation
    public DeflateEncoder() {
        // Order in which deflate stores code-length-code lengths in the block header.
        codeLengthOrder[0] = 16;
        codeLengthOrder[1] = 17;
        codeLengthOrder[2] = 18;
        codeLengthOrder[3] = 0;
        codeLengthOrder[4] = 8;
        codeLengthOrder[5] = 7;
        codeLengthOrder[6] = 9;
        codeLengthOrder[7] = 6;
        codeLengthOrder[8] = 10;
        codeLengthOrder[9] = 5;
        codeLengthOrder[10] = 11;
        codeLengthOrder[11] = 4;
        codeLengthOrder[12] = 12;
        codeLengthOrder[13] = 3;
        codeLengthOrder[14] = 13;
        codeLengthOrder[15] = 2;
        codeLengthOrder[16] = 14;
        codeLengthOrder[17] = 1;
        codeLengthOrder[18] = 15;

        literalTree = new HuffmanTree(286, 15);
        distanceTree = new HuffmanTree(30, 15);
        codeLengthTree = new CodeLengthTree(19, 7);
        literals = new byte[WINDOW_SIZE];
        distances = new short[WINDOW_SIZE];
        count = 0;
    }

    // Reset for reuse
    public void reset() {
        literalTree = new HuffmanTree(286, 15);
        distanceTree = new HuffmanTree(30, 15);
        codeLengthTree = new CodeLengthTree(19, 7);
        for (int i = 0; i < WINDOW_SIZE; ++i) {
            literals[i] = 0;
            distances[i] = 0;
        }
        count = 0;
    }

    // Get the deflate length code for a match length minus 3
    private int lengthCode(int len) {
        // A length of 258 (stored as 255) has its own code, 285.
        if (len == 255) return 285;
        int i = 257;
        // Each halving moves up one group of four codes; e.g. stored 10 shifts to 5 and gives code
        // 257 + 4 + 5 = 266.
        while (len >= 8) {
            i += 4;
            len >>= 1;
        }
        return i + len;
    }

    // Get the deflate distance code for a value
    private int distanceCode(int dist) {
        // Distances are 1-based; each step picks a code pair by magnitude, e.g. distance 5 becomes
        // 4, which is over 3, shifts to 2 and gives code 2 + 2 = 4.
        dist--;
        int i = 0;
        if (dist > 511) {
            i += 16;
            dist >>= 8;
        }
        if (dist > 31) {
            i += 8;
            dist >>= 4;
        }
        if (dist > 7) {
            i += 4;
            dist >>= 2;
        }
        if (dist > 3) {
            i += 2;
            dist >>= 1;
        }
        return i + dist;
    }

    // Record a literal; returns true when the block is full
    public boolean addLiteral(int b) {
        literals[count] = (byte) b;
        distances[count] = 0;
        ++count;
        ++literalTree.frequencies[b];
        return (count == WINDOW_SIZE);
    }

    // Record a match (back reference); returns true when the block is full
    public boolean addMatch(int len, int dist) {
        // Stored as length minus 3 so lengths 3 to 258 fit in a byte; distance 0 marks a literal.
        literals[count] = (byte) (len - 3);
        distances[count] = (short) dist;
        ++count;
        ++literalTree.frequencies[lengthCode(len - 3)];
        ++distanceTree.frequencies[distanceCode(dist)];
        return (count == WINDOW_SIZE);
    }

    // Write out encoded data to the writer
    public void writeBlock(BitWriter writer, boolean isLast)
            throws CryptoException {
        // Count the end-of-block symbol
        ++literalTree.frequencies[256];

        // Build the huffman trees
        literalTree.buildTree();
        distanceTree.buildTree();
        // Get bit lengths
        literalTree.buildCodes();
        distanceTree.buildCodes();
        // Add bit lengths code to the huffman tree
        literalTree.countCodeLengths(codeLengthTree);
        distanceTree.countCodeLengths(codeLengthTree);
        // Get bit lengths as code lengths
        codeLengthTree.buildCodes();
        // Go from the back to the start to remove trailing zeros
        int treeCodesCount = 4;
        for (int i = 18; i > treeCodesCount; --i)
            if (codeLengthTree.lengths[codeLengthOrder[i]] != 0) treeCodesCount = i + 1;

        // Write header
        writer.writeBits(isLast ? 1 : 0, 1);
        // Block type 2 means dynamic Huffman codes.
        writer.writeBits(2, 2);
        writer.writeBits(literalTree.getCodeCount() - 257, 5);
        writer.writeBits(distanceTree.getCodeCount() - 1, 5);
        writer.writeBits(treeCodesCount - 4, 4);

        for (int i = 0; i < treeCodesCount; ++i) {
            writer.writeBits(codeLengthTree.lengths[codeLengthOrder[i]], 3);
        }

        // Output the tree definition codes
        literalTree.writeTree(writer, codeLengthTree);
        distanceTree.writeTree(writer, codeLengthTree);

        literalTree.setWriter(writer);
        distanceTree.setWriter(writer);

        for (int i = 0; i < count; ++i) {
            if (distances[i] == 0) {
                // Output literal
                literalTree.writeSymbol(literals[i] & 0xFF);
            } else {
                // Output match
                // Note & 0xFF on a byte is used to convert to unsigned
                int len = literals[i] & 0xFF;
                int dist = distances[i] & 0xFFFF;

                int l = lengthCode(len);
                int d = distanceCode(dist);
                literalTree.writeSymbol(l);

                // Extra bits of the length
                if (l >= 261 && l <= 284) {
                    // Length codes 261 to 284 carry (code - 261) / 4 extra bits; codes up to 260
                    // carry none.
                    int extra = ((l - 261) / 4);
                    writer.writeBits(len & ((1 << extra) - 1), extra);
                }

                distanceTree.writeSymbol(d);
                if (d >= 4) {
                    // Distance codes from 4 up carry (code - 2) / 2 extra bits, e.g. code 6
                    // carries 2.
                    int extra = (d - 2) / 2;
                    writer.writeBits((dist - 1) & ((1 << extra) - 1), extra);
                }
            }
        }

        literalTree.writeSymbol(256);
    }
}
