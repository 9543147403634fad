package DorreDor;

/**
 * The operations' name for a row or settings bag.
 */
public interface PropertyBag extends MetadataRow {
}
