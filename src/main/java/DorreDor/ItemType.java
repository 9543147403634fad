package DorreDor;

/**
 * <p>Item Type enum - defines item types.</p>
 */
enum ItemType
{
  TYPE_FOLDER,
  TYPE_SCRIPT;

  /**
   * Returns a copy so callers can't change the shared constants array.
   */
  public static final ItemType[] copyValues()
  {
    return values().clone();
  }

  public static ItemType parse(String value)
  {
    // Needs an exact, case-sensitive constant name; any other string throws
    // IllegalArgumentException.
    return Enum.valueOf(ItemType.class, value);
  }
}
