package DorreDor;

import java.math.BigInteger;

/**
 * 
 * 
 * Decodes a RSA private key from a password-protected/encrypted source.
 */
class PasswordKeyDecoder extends KeyBase
{

  public PasswordKeyDecoder(byte encoded[], String password)
  {
    DerReader reader = new DerReader(encoded);
    try
    {
      // The first two elements are read and discarded before the key numbers are read.
      reader.readElement();
      reader.readElement();

      // Now read the bignumbers for the RSA key
      modulus = new BigInteger(1, reader.readBytes());
      publicExponent = new BigInteger(1, reader.readBytes());
      privateExponent = new BigInteger(1, reader.readBytes());
      primeP = new BigInteger(1, reader.readBytes());
      primeQ = new BigInteger(1, reader.readBytes());
    }
    catch (Exception exception)
    {
      // Any parse failure, whatever its cause, is reported as a wrong password with code 280.
      throw new CryptoException(280, "Error decoding key: password was incorrect.");
    }

    // The password is applied only after every number has been read without error.
    applyPassword(password);
  }
}
