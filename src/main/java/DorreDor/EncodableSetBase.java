package DorreDor;

/**
 * SequenceBase under the names the certificate set uses.
 */
public abstract class EncodableSetBase extends SequenceBase {
  public abstract void encode(DerOutput out);

  @Override
  protected abstract EncodableElement newElement();

  @Override
  public void encode(EncodeBuffer out) {
    // The subclass writes into its own DerOutput; those bytes, including any tag set on it, are
    // copied into out.
    DerOutput bytes = new DerOutput();
    encode(bytes);
    out.write(bytes.toByteArray());
  }
}
