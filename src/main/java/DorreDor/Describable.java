package DorreDor;

/**
 * Has a description of its inputs and outputs.
 */
public interface Describable {
  /**
   * A short text on what the implementing object takes and gives.
   */
  String getInfo();
}
