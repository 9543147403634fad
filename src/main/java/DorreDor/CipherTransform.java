package DorreDor;

/** Encrypts or decrypts data: whole blocks first, then the final part with its padding. */
public interface CipherTransform {
  /**
   * Returns the number of bytes written to out; len must be whole blocks.
   */
  int transformBlock(byte[] in, int off, int len, byte[] out, int outOff) throws CipherException;

  byte[] transformFinalBlock(byte[] in, int off, int len) throws CipherException;
}
