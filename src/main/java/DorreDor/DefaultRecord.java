/*
 * Plain record type that adds nothing to RecordBase's behavior.
 */
package DorreDor;

public class DefaultRecord extends RecordBase {
}
