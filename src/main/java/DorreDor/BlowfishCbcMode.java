/*
 * Transforms eight-byte blocks with EightByteCipherCore. The constructor expands the key once into
 * an 18-word subkey array and four 256-entry tables, and processBlock reuses them for every block.
 */
package DorreDor;

class BlowfishCbcMode extends AbstractCipherMode
{
    private int [] subKeys = new int[18];
    private int [] sBox1 = new int[256];
    private int [] sBox2 = new int[256];
    private int [] sBox3 = new int[256];
    private int [] sBox4 = new int[256];

    BlowfishCbcMode(byte [] key, byte [] iv, int ivOffset, int keyLength)
    {
        super(iv,8,8,ivOffset,keyLength);
        EightByteCipherCore.expandKey(key,subKeys,sBox1,sBox2,sBox3,sBox4);
        this.encryptIv = true;
        this.cbc = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        // Modes 3 and 4 decrypt; every other mode value encrypts.
        if (this.mode == 4 || this.mode == 3)
        {
            EightByteCipherCore.decryptBlock(block,subKeys,sBox1,sBox2,sBox3,sBox4);
        }
        else
        {
            EightByteCipherCore.encryptBlock(block,subKeys,sBox1,sBox2,sBox3,sBox4);
        }
    }
}
