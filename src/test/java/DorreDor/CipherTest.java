package DorreDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class CipherTest {
  /**
   * Index 0 is unused, so modes 1 to 4 map to CBC, ECB, OFB and CFB.
   */
  static final String[] MODES = {null, "CBC", "ECB", "OFB", "CFB"};
  /**
   * 41 bytes is no multiple of 8 or 16, so padding always completes a partial block.
   */
  static final byte[] MSG = "Forty-one bytes of plain text, then more.".getBytes();

  static byte[] jdk(String alg, int dir, byte[] key, byte[] iv, int mode, boolean pad, byte[] data) throws Exception {
    Cipher c = Cipher.getInstance(alg + "/" + MODES[mode] + "/" + (pad ? "PKCS5Padding" : "NoPadding"));
    // ECB takes no IV.
    if (mode == 2) c.init(dir, new SecretKeySpec(key, alg));
    else c.init(dir, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
    return c.doFinal(data);
  }

  /** Runs data through t in one call, or all whole blocks one by one and then the rest. */
  static byte[] run(CipherTransform t, byte[] data, int size, boolean byBlock) throws Exception {
    if (!byBlock) return t.transformFinalBlock(data, 0, data.length);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[size];
    int at = 0;
    // Whole blocks go through transformBlock, and the rest, possibly empty, goes to
    // transformFinalBlock.
    for (; at + size <= data.length; at += size) out.write(buf, 0, t.transformBlock(data, at, size, buf, 0));
    out.write(t.transformFinalBlock(data, at, data.length - at));
    return out.toByteArray();
  }

  @Test
  void blowfishClassesMatchJdkForTheirDirection() throws Exception {
    byte[] key = "sixteen byte key".getBytes(), iv = "init vec".getBytes();
    for (int mode = 1; mode <= 4; mode++) {
      for (boolean pad : new boolean[] {true, false}) {
        // 40 bytes is five whole 8-byte blocks, which CBC and ECB need without padding.
        byte[] plain = pad ? MSG : Arrays.copyOf(MSG, 40);
        byte[] cipher = jdk("Blowfish", Cipher.ENCRYPT_MODE, key, iv, mode, pad, plain);
        for (boolean byBlock : new boolean[] {false, true}) {
          String at = mode + " " + pad + " " + byBlock;
          // Each JDK ciphertext is decrypted in all four modes and re-encrypted only in CBC and
          // ECB.
          assertArrayEquals(plain, run(new EightByteBlockCipher(key, iv, mode, pad ? 1 : 0), cipher, 8, byBlock), at);
          if (mode <= 2) assertArrayEquals(cipher, run(new BlowfishCbcMode(key, iv, mode, pad ? 1 : 0), plain, 8, byBlock), at);
        }
      }
    }
    // The encrypting CBC base would run the inverse primitive in OFB and CFB: refused.
    assertThrows(IllegalArgumentException.class, () -> new BlowfishCbcMode(key, iv, 3, 1));
  }

  @Test
  void aesMatchesJdkAndCipherSettingsRoundTrips() throws Exception {
    for (int len : new int[] {16, 24, 32}) {
      // Prefixes of one 32-byte text give the 16-, 24- and 32-byte keys.
      byte[] key = Arrays.copyOf("a key of thirty-two bytes length".getBytes(), len), iv = "sixteen byte iv!".getBytes();
      for (int mode = 1; mode <= 4; mode++) {
        byte[] cipher = jdk("AES", Cipher.ENCRYPT_MODE, key, iv, mode, true, MSG);
        assertArrayEquals(cipher, run(new SixteenByteBlockCipher(key, iv, mode, 1), MSG, 16, true), len + " " + mode);
        assertArrayEquals(MSG, run(new CipherDecryptor(key, iv, mode, 1), cipher, 16, true), len + " " + mode);
      }
    }
    CipherSettings s = new CipherSettings();
    assertEquals("[128-256 step 64]", Arrays.toString(s.getLegalKeySizes()));
    assertEquals("[128]", Arrays.toString(s.getLegalBlockSizes()));
    byte[] key = s.getKey(), iv = s.getIv();
    // The default key is 256 bits and the IV one 128-bit block.
    assertEquals(32, key.length);
    assertEquals(16, iv.length);
    s.setKeySize(192);
    s.generateKey();
    assertEquals(24, s.getKey().length);
    // The regenerated 192-bit key is new, not a prefix of the old one.
    assertFalse(Arrays.equals(key, Arrays.copyOf(s.getKey(), 32)));
    // 160 lies within 128-256 but is off the 64-bit step.
    assertThrows(KeySizeException.class, () -> s.setKeySize(160));
    // An 8-byte IV is half an AES block.
    assertThrows(CipherException.class, () -> s.setIv(new byte[8]));
    CipherTransform enc = s.createEncryptor(key, iv);
    byte[] cipher = enc.transformFinalBlock(MSG, 0, MSG.length);
    // The settings encrypt as AES in mode 1 (CBC) with padding.
    assertArrayEquals(jdk("AES", Cipher.ENCRYPT_MODE, key, iv, 1, true, MSG), cipher);
    // Reused transforms start again from the IV.
    assertArrayEquals(cipher, enc.transformFinalBlock(MSG, 0, MSG.length));
    assertArrayEquals(MSG, s.createDecryptor(key, iv).transformFinalBlock(cipher, 0, cipher.length));
  }

  @Test
  void xteaVectorsBaseClassAndBlockDecryptor() throws Exception {
    int[] k = new int[4], zero = new int[4];
    XteaCipher.loadKey(hex("000102030405060708090a0b0c0d0e0f"), k);
    String[][] vectors = {{"4142434445464748", "497df3d072612cb5"}, {"4141414141414141", "e78f2d13744341d8"},
        {"5a5b6e278948d77f", "4141414141414141"}};
    // Each pair is an input and its expected output after 32 rounds.
    for (String[] v : vectors) {
      byte[] b = hex(v[0]);
      XteaCipher.encipher(b, k, 32, 1);
      assertArrayEquals(hex(v[1]), b);
    }
    byte[] b = hex("4142434445464748");
    XteaCipher.encipher(b, zero, 32, 1);
    assertArrayEquals(hex("a0390589f8b8efa5"), b);
    for (int type = 0; type <= 1; type++) {
      int t = type;
      BlockCipher.Primitive enc = x -> XteaCipher.encipher(x, k, 32, t), dec = x -> XteaCipher.decipher(x, k, 32, t);
      byte[] iv = "8 bytes!".getBytes(), cipher = XteaCipher.run(true, enc, dec, iv, 8, 1, 1, MSG);
      // 41 bytes are padded to six 8-byte blocks.
      assertEquals(48, cipher.length);
      assertArrayEquals(MSG, XteaCipher.run(false, enc, dec, iv, 8, 1, 1, cipher), "type " + type);
    }
    // The encrypt side in ECB, then BlockDecryptor on a range of a larger buffer, in place.
    byte[] key = hex("000102030405060708090a0b0c0d0e0f"), plain = Arrays.copyOf(MSG, 40);
    // Mode 2 (ECB) with padding 0, so 40 bytes stay 40.
    byte[] cipher = BlockCipher.run(true, x -> XteaCipher.encipher(x, k, 32, 1), null, null, 8, 2, 0, plain);
    byte[] buf = new byte[50];
    // The ciphertext is placed at offset 5 of a zeroed 50-byte buffer.
    System.arraycopy(cipher, 0, buf, 5, 40);
    new BlockDecryptor(key, buf, 5, 40).run();
    assertArrayEquals(plain, Arrays.copyOfRange(buf, 5, 45));
    // The bytes on either side stay zero, so only the given range is written.
    assertEquals(0, buf[4] | buf[45]);
    // 12 bytes is not a whole number of 8-byte blocks.
    assertThrows(CipherException.class, () -> new BlockDecryptor(key, buf, 5, 12).run());
    // Offset 20 plus 40 bytes runs past the 50-byte buffer.
    assertThrows(IllegalArgumentException.class, () -> new BlockDecryptor(key, buf, 20, 40));
  }

  @Test
  void paddingAndLengthErrors() throws Exception {
    byte[] key = "sixteen byte key".getBytes(), iv = "init vec".getBytes();
    // Last bytes 0, 9 (over the block size) and 1 2: no valid padding.
    for (String plain : new String[] {"0000000000000000", "0000000000000009", "0000000000000102"}) {
      // ECB without padding lets the test choose the exact bytes that decryption yields.
      byte[] c = jdk("Blowfish", Cipher.ENCRYPT_MODE, key, iv, 2, false, hex(plain));
      assertThrows(CipherException.class, () -> new EightByteBlockCipher(key, iv, 2, 1).transformFinalBlock(c, 0, 8), plain);
    }
    // Whole blocks are needed without padding, and from transformBlock.
    assertThrows(CipherException.class, () -> new BlowfishCbcMode(key, iv, 1, 0).transformFinalBlock(MSG, 0, MSG.length));
    assertThrows(CipherException.class, () -> new EightByteBlockCipher(key, iv, 1, 1).transformBlock(MSG, 0, 12, new byte[16], 0));
    // Stream modes take a partial last block without padding, as the JDK does.
    byte[] ofb = jdk("Blowfish", Cipher.ENCRYPT_MODE, key, iv, 3, false, MSG);
    assertArrayEquals(MSG, new EightByteBlockCipher(key, iv, 3, 0).transformFinalBlock(ofb, 0, ofb.length));
  }

  static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    // Two hex digits per byte; an odd last digit is ignored.
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }
}
