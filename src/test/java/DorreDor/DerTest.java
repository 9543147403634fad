package DorreDor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class DerTest {
  // PKCS #7 data ContentInfo holding an empty OCTET STRING
  static final byte[] INFO = {0x30, 15, 6, 9, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 13, 1, 7, 1,
      (byte) 0xA0, 2, 4, 0};

  static byte[] concat(byte[]... parts) {
    EncodeBuffer b = new EncodeBuffer();
    for (byte[] p : parts) b.write(p);
    return b.toByteArray();
  }

  // Decodes bytes split at k into two parts and returns the element encoded again
  static byte[] inTwoParts(DecoderBase d, byte[] bytes, int k) {
    // Decoding returns the bytes consumed; the first part is taken whole but leaves the element
    // incomplete.
    assertEquals(k, d.decode(Arrays.copyOf(bytes, k), 0));
    assertFalse(d.complete);
    assertEquals(bytes.length - k, d.decode(Arrays.copyOfRange(bytes, k, bytes.length), 0));
    assertTrue(d.complete);
    EncodeBuffer out = new EncodeBuffer();
    d.encodeTo(out);
    return out.toByteArray();
  }

  @Test
  void attributeSetWritesOneSetAndReadsItBack() {
    Attribute name = new Attribute();
    name.type = new byte[] {6, 3, 0x55, 4, 3};
    name.values.add(new byte[] {12, 1, 'b'});
    name.values.add(new byte[] {12, 1, 'a'});
    Attribute big = new Attribute();
    big.type = name.type;
    // A 200-byte OCTET STRING needs the long length form 0x81 0xC8, 203 bytes in all.
    big.values.add(concat(new byte[] {4, (byte) 0x81, (byte) 200}, new byte[200]));
    AttributeSet set = new AttributeSet();
    set.addAttribute(name);
    set.addAttribute(big);
    DerEncoder out = new DerEncoder();
    set.writeTo(out);
    byte[] bytes = out.toByteArray();
    // SET OF values are written in sorted order, so 'a' precedes 'b' though it was added later.
    byte[] first = {0x30, 13, 6, 3, 0x55, 4, 3, 0x31, 6, 12, 1, 'a', 12, 1, 'b'}; // values in DER order
    // Contents are 15 + 214 = 229 bytes, so the outer SET takes 0x81 and the total is 232.
    assertArrayEquals(new byte[] {0x31, (byte) 0x81, (byte) 229}, Arrays.copyOf(bytes, 3));
    assertArrayEquals(first, Arrays.copyOfRange(bytes, 3, 3 + first.length));
    assertEquals(232, bytes.length);

    AttributeSet back = new AttributeSet();
    // The size of 2 after readFrom shows this pre-added attribute does not stay as an extra entry.
    back.addAttribute(new Attribute());
    back.readFrom(out);
    assertTrue(out.isEnd());
    assertEquals(2, back.attributes.size());
    DerEncoder again = new DerEncoder();
    back.writeTo(again);
    assertArrayEquals(bytes, again.toByteArray());

    DerEncoder notSet = new DerEncoder();
    // A SEQUENCE where a SET is expected fails with code 222.
    notSet.write(first);
    assertEquals(222, assertThrows(DecodeException.class, () -> back.readFrom(notSet)).getCode());
    // A non-Attribute element fails with code 222, and the zero length shows nothing was written
    // first.
    set.attributes.add("x");
    DerEncoder none = new DerEncoder();
    assertEquals(222, assertThrows(CryptoException.class, () -> set.writeTo(none)).getCode());
    assertEquals(0, none.getLength());
  }

  @Test
  void sequencesEncodeAndDecodeTheirElements() throws Exception {
    ContentInfo info = new ContentInfo();
    info.decode(INFO, 0);
    ContentInfosSequence infos = new ContentInfosSequence();
    infos.elements.add(info);
    infos.elements.add(info);
    EncodeBuffer out = new EncodeBuffer();
    infos.encode(out);
    byte[] bytes = out.toByteArray();
    assertArrayEquals(concat(new byte[] {0x30, 34}, INFO, INFO), bytes);
    // Every split point is tried, including splits inside tag and length bytes.
    for (int k = 1; k < bytes.length; k++) {
      ContentInfosSequence back = new ContentInfosSequence();
      assertArrayEquals(bytes, inTwoParts(back, bytes, k));
      assertEquals(2, back.elements.size());
      assertTrue(back.elements.get(1) instanceof ContentInfo);
    }
    infos.elements.add(new DecoderBase());
    assertEquals(222, assertThrows(DecodeException.class, () -> infos.encode(new EncodeBuffer())).getCode());

    Path dir = Files.createTempDirectory("der");
    String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
    String store = dir.resolve("k.p12").toString(), file = dir.resolve("c.der").toString();
    // keytool from the running JDK makes a real EC certificate; each run must exit with 0.
    for (String[] args : new String[][] {
        {keytool, "-genkeypair", "-keyalg", "EC", "-alias", "k", "-dname", "CN=der", "-keystore", store,
            "-storepass", "secret", "-keypass", "secret"},
        {keytool, "-exportcert", "-alias", "k", "-keystore", store, "-storepass", "secret", "-file", file}})
      assertEquals(0, new ProcessBuilder(args).redirectErrorStream(true)
          .redirectOutput(dir.resolve("log").toFile()).start().waitFor());
    byte[] cert = Files.readAllBytes(Path.of(file));
    ExtendedCertificateOrCertificate element = new ExtendedCertificateOrCertificate();
    element.decode(cert, 0);
    ExtendedCertificateSequence certs = new ExtendedCertificateSequence();
    certs.elements.add(element);
    DerOutput set = new DerOutput();
    certs.encode(set);
    ExtendedCertificateSequence back = new ExtendedCertificateSequence();
    back.decode(set.toByteArray(), 0);
    DerOutput again = new DerOutput();
    ((DecoderBase) back.elements.get(0)).encode(again);
    // Decoding and encoding again must reproduce the certificate byte for byte.
    assertArrayEquals(cert, again.toByteArray());
    // A SET holding an INTEGER is not a certificate sequence.
    byte[] integers = {0x31, 3, 2, 1, 0};
    assertThrows(DecodeException.class, () -> new ExtendedCertificateSequence().decode(integers, 0));
    certs.elements.add(new ContentInfo());
    assertEquals(222, assertThrows(ProviderException.class, () -> certs.encode(new DerOutput())).getCode());
  }

  @Test
  void chainedDecoderWrapsItsInnerElement() {
    ChainedDecoder chained = new ChainedDecoder();
    chained.inner = new ContentInfo();
    chained.inner.decode(INFO, 0);
    EncodeBuffer out = new EncodeBuffer();
    chained.encodeTo(out);
    byte[] bytes = out.toByteArray();
    assertArrayEquals(concat(new byte[] {(byte) 0xA0, 17}, INFO), bytes);
    for (int k = 1; k < bytes.length; k++) assertArrayEquals(bytes, inTwoParts(new ChainedDecoder(), bytes, k));
    // Trailing bytes are not consumed; decode returns only the element's length.
    assertEquals(bytes.length, new ChainedDecoder().decode(Arrays.copyOf(bytes, bytes.length + 3), 0));

    ContentInfo given = new ContentInfo();
    ChainedDecoder with = new ChainedDecoder();
    // decodeWith fills the given object rather than creating an inner one.
    assertEquals(bytes.length, with.decodeWith(bytes, 0, given));
    assertSame(given, with.inner);
    assertTrue(with.complete);
    // Plain decode accepts any inner element; decodeWith a ContentInfo rejects this INTEGER.
    byte[] integer = {(byte) 0xA0, 3, 2, 1, 5};
    assertEquals(5, new ChainedDecoder().decode(integer, 0));
    assertThrows(DecodeException.class, () -> new ChainedDecoder().decodeWith(integer, 0, new ContentInfo()));
    // A decoder built for [1] refuses an [0] element.
    assertThrows(DecodeException.class, () -> new ChainedDecoder(0xA1).decode(bytes, 0));
    // The outer length 2 cuts short the 3-byte INTEGER.
    assertThrows(DecodeException.class, () -> new ChainedDecoder().decode(new byte[] {(byte) 0xA0, 2, 2, 1, 5}, 0));
  }
}
