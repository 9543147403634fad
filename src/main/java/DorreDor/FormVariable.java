package DorreDor;

import java.nio.charset.StandardCharsets;

/**
 * One form variable: a name, a value kept as bytes, a type (PostRequest sets 0, plain data)
 * and, for multipart bodies, its part headers.
 */
public class FormVariable
{
  private String name = "";
  private byte[] value = new byte[0];
  private int type;
  private String headers = "";

  public FormVariable()
  {
  }

  public FormVariable(String name, String value)
  {
    this.name = name == null ? "" : name;
    // A null value is passed on to EncodingUtil.toByteString, while getValue always decodes the
    // bytes as UTF-8.
    this.value = EncodingUtil.toByteString(value);
  }

  public String getName()
  {
    return name;
  }

  /** The value decoded as UTF-8. */
  public String getValue()
  {
    // Bytes that are not valid UTF-8 decode to replacement characters.
    return new String(value, StandardCharsets.UTF_8);
  }

  public byte[] getBytes()
  {
    // This is the stored array, not a copy; changing it changes the value.
    return value;
  }

  public void setValue(byte[] value)
  {
    // Null becomes an empty array, so getValue never fails on it.
    this.value = value == null ? new byte[0] : value;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public String getHeaders()
  {
    return headers;
  }

  /** Sets the part headers, each line ending in CRLF. */
  public void setHeaders(String headers)
  {
    this.headers = headers == null ? "" : headers;
  }
}
