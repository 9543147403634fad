package DorreDor;

/**
 * Common base of record classes; it adds no members of its own.
 */
public class RecordBase {
}
