package DorreDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.*;
import java.security.spec.*;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class HashKeyTest {
  static byte[] bytes(int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + 3);
    return b;
  }

  @Test
  void sha1AndMd5MatchMessageDigest() throws Exception {
    // Sizes straddle the 64-byte block: 55 bytes still pad into one block, 56 need a second.
    for (int n : new int[] {0, 3, 55, 56, 64, 65, 1000}) {
      byte[] data = bytes(n);
      assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), new Sha1Digest().computeHash(data), "sha1 " + n);
      assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), HashUtil.create("MD5").computeHash(data), "md5 " + n);
    }
  }

  @Test
  void hmacMatchesJdkMac() throws Exception {
    byte[] data = bytes(150);
    for (String name : new String[] {"HMACSHA1", "HMACMD5"}) {
      // A 100-byte key is longer than the 64-byte block, so HMAC first hashes it; 16 bytes are
      // used as given.
      for (int keyLength : new int[] {16, 100}) {
        byte[] key = Arrays.copyOf(bytes(keyLength + 1), keyLength);
        Mac mac = Mac.getInstance(name.equals("HMACSHA1") ? "HmacSHA1" : "HmacMD5");
        mac.init(new SecretKeySpec(key, "HMAC"));
        byte[] expected = mac.doFinal(data);
        HashAlgorithm h = (HashAlgorithm) HmacBase.create(name);
        h.setKey(key);
        // The three calls cover 10 + 70 + 70 = 150 bytes, with output either dropped (null) or
        // written back over the input.
        h.transformBlock(data, 0, 10, null, 0);
        h.transformBlock(data, 10, 70, data, 10);
        h.transformFinalBlock(data, 80, 70);
        assertArrayEquals(expected, h.getHash(), name + " " + keyLength);
        // computeHash after a finished hash starts again and gives the same value.
        assertArrayEquals(expected, h.computeHash(data), name + " " + keyLength);
        // A Sha1Digest built with a key computes HMAC-SHA1.
        if (name.equals("HMACSHA1")) assertArrayEquals(expected, new Sha1Digest(key).computeHash(data));
        h.transformBlock(data, 0, 10, null, 0);
        // Once data has been fed, the key can no longer change.
        assertThrows(HashException.class, () -> h.setKey(key));
      }
    }
    Sha1Digest s = new Sha1Digest();
    s.transformBlock(data, 0, 10, null, 0);
    assertThrows(HashException.class, () -> s.setKey(data));
    assertThrows(HashException.class, () -> HmacBase.create("HMACSHA256"));
    assertThrows(HashException.class, HmacBase::createDefault);
  }

  @Test
  void sizedKeyHolderTakesOnlyItsSlots() throws Exception {
    SizedKeyHolder h = new SizedKeyHolder() {
      {
        // 128 to 256 in steps of 64 allows 128, 192 and 256; step 0 allows only 40.
        slots = new KeySizeRange[] {new KeySizeRange(128, 256, 64), new KeySizeRange(40, 40, 0)};
      }
    };
    for (int ok : new int[] {40, 128, 192, 256}) {
      h.setLength(ok);
      assertEquals(ok, h.getLength());
    }
    for (int bad : new int[] {0, 41, 64, 160, 320}) assertThrows(KeySizeException.class, () -> h.setLength(bad));
    // Failed setLength calls leave the last good length, 256.
    assertEquals(256, h.getLength());
  }

  /** DER INTEGERs, wrapped in a SEQUENCE when seq. */
  static byte[] der(boolean seq, BigInteger... numbers) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // toByteArray gives two's complement with a leading sign byte when needed, as a DER INTEGER
    // requires.
    for (BigInteger n : numbers) tlv(out, 2, n.toByteArray());
    return seq ? tlv(new ByteArrayOutputStream(), 0x30, out.toByteArray()) : out.toByteArray();
  }

  static byte[] tlv(ByteArrayOutputStream out, int tag, byte[] b) {
    out.write(tag);
    // Above 127 bytes the length is 0x82 and two bytes; the next line writes the low byte in both
    // forms, so only lengths up to 65535 fit.
    if (b.length > 127) out.write(new byte[] {(byte) 0x82, (byte) (b.length >> 8)}, 0, 2);
    out.write(b.length);
    out.write(b, 0, b.length);
    return out.toByteArray();
  }

  static void signs(PrivateKey priv, PublicKey pub, String alg) throws Exception {
    Signature s = Signature.getInstance(alg);
    s.initSign(priv);
    s.update(bytes(20));
    byte[] sig = s.sign();
    s.initVerify(pub);
    s.update(bytes(20));
    assertTrue(s.verify(sig));
  }

  @Test
  void rsaKeyFromJdkDerAndWithPassword() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(1024);
    KeyPair pair = g.generateKeyPair();
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
    // PKCS#8 from the JDK: the RSAPrivateKey DER follows the OCTET STRING header at 22.
    byte[] pkcs8 = k.getEncoded();
    // Byte 22 is the OCTET STRING tag; 26 skips it and its 0x82 length.
    assertEquals(4, pkcs8[22]);
    // With a null password the numbers are read as stored.
    PasswordKeyDecoder d = new PasswordKeyDecoder(Arrays.copyOfRange(pkcs8, 26, pkcs8.length), null);
    KeyFactory f = KeyFactory.getInstance("RSA");
    signs(f.generatePrivate(new RSAPrivateKeySpec(d.modulus, d.privateExponent)), pair.getPublic(), "SHA256withRSA");
    assertEquals(k.getPrimeP(), d.primeP);
    // With a password the private numbers are masked.
    int n = 128;
    // One 3n-byte mask is cut into slices 0, n and 2n for d, p and q; the test masks with unmask,
    // relying on that operation undoing itself.
    byte[] mask = KeyBase.mask("secret", 3 * n);
    byte[] masked = der(true, BigInteger.ZERO, k.getModulus(), k.getPublicExponent(), KeyBase.unmask(k.getPrivateExponent(), mask, 0, n),
        KeyBase.unmask(k.getPrimeP(), mask, n, n), KeyBase.unmask(k.getPrimeQ(), mask, 2 * n, n));
    d = new PasswordKeyDecoder(masked, "secret");
    assertEquals(k.getPrivateExponent(), d.privateExponent);
    assertEquals(k.getPrimeQ(), d.primeQ);
    // A wrong or missing password, a truncated body, and a modulus that is not p times q all give
    // code 280 with the same message.
    for (Object[] bad : new Object[][] {{masked, "wrong"}, {masked, null}, {new byte[] {0x30, 3, 2, 1}, null},
        {der(true, BigInteger.ZERO, k.getModulus().add(BigInteger.TWO), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ()), null}}) {
      CryptoException e = assertThrows(CryptoException.class, () -> new PasswordKeyDecoder((byte[]) bad[0], (String) bad[1]));
      assertEquals(280, e.getCode());
      assertEquals("Error decoding key: password was incorrect.", e.getMessage());
    }
  }

  @Test
  void dsaKeyFromBlobsWithPassword() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
    g.initialize(2048);
    KeyPair pair = g.generateKeyPair();
    DSAPrivateKey k = (DSAPrivateKey) pair.getPrivate();
    DSAParams ps = k.getParams();
    // The public blob holds p, q, g and y as bare INTEGERs with no enclosing SEQUENCE.
    byte[] pub = der(false, ps.getP(), ps.getQ(), ps.getG(), ((DSAPublicKey) pair.getPublic()).getY());
    // x is below q, so the mask spans the byte length of q.
    int n = (ps.getQ().bitLength() + 7) / 8;
    byte[] x = der(false, KeyBase.unmask(k.getX(), KeyBase.mask("pw", n), 0, n));
    SrpCredentials c = new SrpCredentials(new KeyBlobReader(pub), new KeyBlobReader(x), "pw");
    assertEquals(k.getX(), c.x);
    signs(KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(c.x, c.p, c.q, c.g)), pair.getPublic(), "SHA256withDSA");
    // A wrong password, an INTEGER shorter than its length says, and x + q with no password are
    // all refused with code 280.
    for (Object[] bad : new Object[][] {{x, "wrong"}, {new byte[] {2, 9, 1}, "pw"}, {der(false, k.getX().add(ps.getQ())), null}}) {
      ProviderException e = assertThrows(ProviderException.class,
          () -> new SrpCredentials(new KeyBlobReader(pub), new KeyBlobReader((byte[]) bad[0]), (String) bad[1]));
      assertEquals(280, e.getCode());
    }
  }
}
