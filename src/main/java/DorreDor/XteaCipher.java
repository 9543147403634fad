/*
 * Encrypts or decrypts one eight-byte block in place with a 16-byte key, which loadKey splits into
 * four big-endian ints. encipher and decipher run the same round function forwards and backwards
 * over a running sum. The type argument picks one of two groupings of that function, so a block
 * decrypts correctly only with the key, round count and type used to encrypt it.
 */
package DorreDor;

public class XteaCipher extends BlockCipher
{
    private static int readInt(byte [] d, int offset)
    {
        // Each shifted byte is masked so sign extension cannot leak into higher bits; bytes 01 02
        // 03 04 read as 0x01020304.
        return d[offset] << 24 & 0xFF000000 | d[(offset + 1)] << 16 & 0xFF0000 | d[(offset + 2)] << 8 & 0xFF00 | d[(offset + 3)] & 0xFF;
    }

    private static void writeInt(int i, byte [] output, int offset)
    {
        output[offset] = (byte)(i >>> 24);
        output[(offset + 1)] = (byte)(i >>> 16);
        output[(offset + 2)] = (byte)(i >>> 8);
        output[(offset + 3)] = (byte)i;
    }

    static void loadKey(byte [] key, int [] skey)
    {
        for (int i = 0; i < 4; i++)
        {
            // The key must hold at least 16 bytes; bytes 0 to 3 form skey[0], bytes 4 to 7 form
            // skey[1], and so on.
            skey[i] = readInt(key,i * 4);
        }
    }

    static void encipher(byte [] block, int [] skey, int rounds, int type)
    {
        int delta = -1640531527;

        int sum = 0;
        int v0 = readInt(block,0);
        int v1 = readInt(block,4);
        // Type 0 adds v1 to (v1 >>> 5) before XORing with v1 << 4, while other types XOR the two
        // shifts first and then add v1, so the two give different output.
        switch (type)
        {
        case 0:
            for (int i = 0; i < rounds; i++)
            {
                v0 += (v1 << 4 ^ (v1 >>> 5) + v1 ^ sum + skey[(sum & 0x3)]);
                sum += delta;
                v1 += (v0 << 4 ^ (v0 >>> 5) + v0 ^ sum + skey[(sum >>> 11 & 0x3)]);
            }
            break;
        default:
            for (int i = 0; i < rounds; i++)
            {
                v0 += ((v1 << 4 ^ v1 >>> 5) + v1 ^ sum + skey[(sum & 0x3)]);
                sum += delta;
                v1 += ((v0 << 4 ^ v0 >>> 5) + v0 ^ sum + skey[(sum >>> 11 & 0x3)]);
            }
        }
        writeInt(v0,block,0);
        writeInt(v1,block,4);
    }

    static void decipher(byte [] block, int [] skey, int rounds, int type)
    {
        int delta = -1640531527;

        // The sum starts at delta times rounds, wrapped to 32 bits, and steps back down to 0; for
        // 32 rounds the constant -957401312 equals delta * 32 wrapped.
        int sum = rounds == 32 ? -957401312 : delta * rounds;
        int v0 = readInt(block,0);
        int v1 = readInt(block,4);
        switch (type)
        {
        case 0:
            for (int i = 0; i < rounds; i++)
            {
                // Each round undoes encipher's steps in reverse order: v1 first with the current
                // sum, then the sum steps back, then v0.
                v1 -= (v0 << 4 ^ (v0 >>> 5) + v0 ^ sum + skey[(sum >>> 11 & 0x3)]);
                sum -= delta;
                v0 -= (v1 << 4 ^ (v1 >>> 5) + v1 ^ sum + skey[(sum & 0x3)]);
            }
            break;
        default:
            for (int i = 0; i < rounds; i++)
            {
                v1 -= ((v0 << 4 ^ v0 >>> 5) + v0 ^ sum + skey[(sum >>> 11 & 0x3)]);
                sum -= delta;
                v0 -= ((v1 << 4 ^ v1 >>> 5) + v1 ^ sum + skey[(sum & 0x3)]);
            }
        }
        writeInt(v0,block,0);
        writeInt(v1,block,4);
    }
}
