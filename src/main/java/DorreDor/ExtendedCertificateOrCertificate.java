package DorreDor;

/**
 * A certificate (SEQUENCE) or an extended certificate ([0]), kept as encoded.
 */
public class ExtendedCertificateOrCertificate extends EncodableElement {
  @Override
  protected boolean accepts(int tag) {
    // 0x30 is a constructed universal SEQUENCE; 0xA0 is a constructed context-specific [0].
    return tag == 0x30 || tag == 0xA0;
  }
}
