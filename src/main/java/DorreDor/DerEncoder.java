package DorreDor;

/**
 * The DER buffer under the name the attribute code uses; nested buffers keep this name.
 */
public class DerEncoder extends EncodeBuffer {
  @Override
  public DerEncoder openNested() {
    // Overridden so that buffers nested in a DerEncoder are DerEncoders too.
    return nest(new DerEncoder());
  }
}
