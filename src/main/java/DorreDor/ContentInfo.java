package DorreDor;

/**
 * PKCS #7 ContentInfo: a SEQUENCE of the content type and the content, kept as encoded.
 */
public class ContentInfo extends DecoderBase {
  public ContentInfo() {
    // 0x30 is the DER tag of a constructed SEQUENCE.
    expectedTag = 0x30;
  }
}
