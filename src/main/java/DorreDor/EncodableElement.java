package DorreDor;

/**
 * DecoderBase under the name the certificate set uses for its elements.
 */
public class EncodableElement extends DecoderBase {
}
