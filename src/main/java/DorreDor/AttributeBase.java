package DorreDor;

/**
 * DER element read and written in place on a DerEncoder.
 */
public abstract class AttributeBase {
  /**
   * Each subclass sets its own tag, e.g. 0x30 (SEQUENCE) in Attribute.
   */
  protected int tag;

  public abstract void writeTo(DerEncoder out);

  public abstract void readFrom(DerEncoder in);

  // Reads the element's header, which must carry this tag; the reader then covers its content
  void readHeader(DerEncoder in) {
    in.enter(tag);
  }
}
