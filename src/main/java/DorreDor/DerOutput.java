package DorreDor;

/**
 * The DER buffer under the name the certificate set uses.
 */
public class DerOutput extends EncodeBuffer {
}
