package DorreDor;

/**
 * Name value entities
 * 
 */
public class NameValueType implements Cloneable
{
  /**
   * Name of the entity
   */
  private String name;
  /**
   * Value of the entity
   */
  private String value;
  /**
   * Datatype of the entity
   */
  private String type;

  public NameValueType()
  {
    // Every field starts as an empty string, never null; isEqual calls equals on these fields and
    // relies on that.
    this("", "", "");
  }

  public NameValueType(String name, String value)
  {
    this(name, value, "");
  }

  public NameValueType(String name, String value, String type)
  {
    this.name = name;
    this.value = value;
    this.type = type;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  public String getType()
  {
    return type;
  }

  /**
   * Setters accept null even though the constructors never produce it; a null field makes isEqual
   * throw NullPointerException.
   */
  public void setName(String name) throws InvalidValueException
  {
    this.name = name;
  }

  public void setValue(String value) throws InvalidValueException
  {
    this.value = value;
  }

  public void setType(String type) throws InvalidValueException
  {
    this.type = type;
  }

  /**
   * Delegates to {@link Object#clone()}.
   * 
   * @return The resulting object.
   * @throws CloneNotSupportedException
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // Shallow copy: the String fields are shared, which is harmless because strings are immutable.
    return super.clone();
  }

  /**
   * Creates a new {@link NameValueType} object which has the same properties as
   * the other {@link NameValueType} object. The object passed as parameter is
   * checked for casting compatibility and copied.
   * 
   * @param source
   *          the source NameValueType object which should be copied. If the
   *          object is not castable to a NameValueType then an empty object is
   *          returned, otherwise the properties are copied to the new object. For
   *          a value <code>null</code>, <code>null</code> is returned.
   * @return the copied object which has exactly the same properties as the
   *         source object.
   */
  public static NameValueType copyOf(Object source)
  {
    NameValueType result = null;

    if (source == null)
      return result;

    // Any non-null source yields a new object; a source of another type gives the all-empty
    // instance rather than null.
    result = new NameValueType();
    if (source instanceof NameValueType)
    {
      NameValueType other = (NameValueType) source;
      result.name = other.name;
      result.value = other.value;
      result.type = other.type;
    }

    return result;
  }

  /**
   * Compares two objects of type {@link NameValueType} on equality of name,
   * value and type. A <code>null</code> argument is treated as an empty
   * {@link NameValueType}.
   *
   * @param first
   *          the first object which should be compared.
   *
   * @param second
   *          the second object which should be compared to the first one.
   *
   * @return <code>true</code> if name, value and type are equal.
   */
  public static boolean isEqual(Object first, Object second)
  {
    NameValueType nvt1 = null;
    NameValueType nvt2 = null;

    // A null argument counts as an empty instance, so isEqual(null, new NameValueType()) is true.
    // A non-null argument of another type throws ClassCastException.
    if (first == null)
      nvt1 = new NameValueType();
    else
      nvt1 = (NameValueType) first;

    if (second == null)
      nvt2 = new NameValueType();
    else
      nvt2 = (NameValueType) second;

    // Comparison is case-sensitive on all three fields and throws if a field of the first object
    // was set to null.
    return (nvt1.name.equals(nvt2.name) && nvt1.value.equals(nvt2.value) && nvt1.type
        .equals(nvt2.type));
  }
}
