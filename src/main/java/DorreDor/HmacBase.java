/*
 * Computes an HMAC over a pluggable hash. setAlgorithm creates separate inner and outer hash
 * instances, and setKey folds the key into two 64-byte pads. hashCore feeds the inner pad and then
 * the message through the inner hash in 64-byte chunks. hashFinal hashes the outer pad followed by
 * the inner digest. The shared hashing flag records that the inner pad has been consumed: reset
 * clears it, and setKey is refused while it is set.
 */
package DorreDor;

public abstract class HmacBase extends HashAlgorithm {
	private static final int BLOCK_SIZE = 64;
	private static final int INNER_PAD = 0x36;
	private static final int OUTER_PAD = 0x5c;

	private boolean hashing = false;
	private KeyedHashAlgorithm innerHash = null;
	private KeyedHashAlgorithm outerHash = null;
	private String algorithmName;
	private byte[] innerPad = new byte[BLOCK_SIZE];
	private byte[] outerPad = new byte[BLOCK_SIZE];
	private byte[] buffer = null;
	private int bufferLength = 0;

	public static KeyedHashAlgorithm createDefault() throws HashException {
		return create("HMAC");
	}

	public static KeyedHashAlgorithm create(String algorithmName) throws HashException {
		if (NameUtil.equalsIgnoreCase(algorithmName, "HMACSHA1")) return new HmacSha1();
		if (NameUtil.equalsIgnoreCase(algorithmName, "HMACMD5")) return new HmacMd5();

		throw new HashException("Keyed hash algorithm " + algorithmName + " is not supported.");
	}

	protected HmacBase(String algorithmName) throws HashException {
		this(algorithmName, null);
	}

	protected HmacBase(String algorithmName, byte[] key) throws HashException {
		setAlgorithm(algorithmName);
		setKey(key);
	}

	public String getAlgorithmName() {
		return algorithmName;
	}

	public void setAlgorithm(String algorithmName) throws HashException {
		this.algorithmName = algorithmName;
		innerHash = HashUtil.create(this.algorithmName);
		outerHash = HashUtil.create(this.algorithmName);
		hashing = false;

		// hashValue gets hashSizeValue / 8 bytes, so hashSizeValue counts bits, and hashFinal
		// copies exactly that many bytes of the outer digest.
		hashSizeValue = HashUtil.getHashSize(outerHash);
		hashValue = new byte[hashSizeValue / 8];
	}

	@Override
	public void setKey(byte[] key) throws HashException {
		if (hashing) throw new HashException("Cannot set key once hashing has begun.");

		// Keys longer than BLOCK_SIZE are replaced by their inner-hash digest; shorter keys are
		// cloned, so later changes to the caller's array do not reach the pads. A null key acts as
		// an empty one, which leaves both pads as plain 0x36 and 0x5c bytes.
		if (key == null)
			keyValue = new byte[0];
		else if (key.length > BLOCK_SIZE)
			keyValue = innerHash.computeHash(key);
		else
			keyValue = key.clone();

		// Zeroing first stops bytes of a longer earlier key from surviving. For example, a 3-byte
		// key gives pad bytes 0-2 as key XOR constant and bytes 3-63 as the constant itself.
		for (int counter = 0; counter < BLOCK_SIZE; counter++) {
			innerPad[counter] = outerPad[counter] = 0;
		}

		System.arraycopy(keyValue, 0, innerPad, 0, keyValue.length);
		System.arraycopy(keyValue, 0, outerPad, 0, keyValue.length);

		for (int counter = 0; counter < BLOCK_SIZE; counter++) {
			innerPad[counter] ^= INNER_PAD;
			outerPad[counter] ^= OUTER_PAD;
		}
	}

	@Override
	public void reset() throws HashException {
		hashing = false;
		bufferLength = 0;
	}

	@Override
	protected void hashCore(byte[] array, int idx, int cnt) throws HashException {
		// The inner pad goes into the inner hash once per run, on the first data call after
		// construction or reset.
		if (!hashing) {
			innerHash.reset();
			innerHash.transformBlock(innerPad, 0, BLOCK_SIZE, innerPad, 0);
			buffer = new byte[BLOCK_SIZE];

			hashing = true;
		}

		int totalWritten = 0;

		while (totalWritten < cnt) {
			int writeLen = Math.min(buffer.length - bufferLength, cnt - totalWritten);

			System.arraycopy(array, idx + totalWritten, buffer, bufferLength, writeLen);

			bufferLength += writeLen;
			totalWritten += writeLen;

			// Each full chunk is handed to the inner hash at once. For example, 100 bytes into an
			// empty buffer transform 64 and leave 36 buffered for the next call or for hashFinal.
			if (bufferLength == buffer.length) {
				innerHash.transformBlock(buffer, 0, buffer.length, buffer, 0);
				bufferLength = 0;
			}
		}
	}

	@Override
	protected byte[] hashFinal() throws HashException {
		innerHash.transformFinalBlock(buffer, 0, bufferLength);
		bufferLength = 0;
		byte[] innerDigest = HashUtil.getHash(innerHash);

		outerHash.reset();
		outerHash.transformBlock(outerPad, 0, BLOCK_SIZE, outerPad, 0);
		outerHash.transformFinalBlock(innerDigest, 0, innerDigest.length);

		System.arraycopy(HashUtil.getHash(outerHash), 0, hashValue, 0, hashSizeValue / 8);

		return hashValue;
	}
}
