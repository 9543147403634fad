/*
 * Holds two arbitrary objects as a pair through PairBase.
 */
package DorreDor;

public class ObjectPair extends PairBase
{
  public ObjectPair(Object first, Object second)
  {
    super(first, second);
  }
}
