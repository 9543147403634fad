package DorreDor;

/**
 * The name ODataEntityBuilder uses for JsonRequestHandler on reads.
 */
public class XmlRequestHandler extends JsonRequestHandler {
}
