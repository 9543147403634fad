package DorreDor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Vector;

/**
 * Builds a multipart/form-data body from FormVariable parts under a fresh random boundary.
 */
public class MultipartContent
{
  private final Vector parts = new Vector();
  private int limit = -1;
  private String boundary;
  private byte[] content;

  /** The arguments are taken for the callers' shape; the builder needs neither. */
  public MultipartContent(Object element, Object caller)
  {
  }

  /** Largest body in bytes that a build may give; -1 for no limit. */
  public void setLimit(int limit)
  {
    this.limit = limit;
  }

  public void dispose()
  {
    perform(5);
  }

  /** Action 5 removes the parts and the last body; action 4 builds the body from the parts. */
  public void perform(int action) throws ProviderException
  {
    if (action == 5)
    {
      parts.clear();
      boundary = null;
      content = null;
      return;
    }
    if (action != 4)
    {
      throw new IllegalArgumentException("Unknown action " + action);
    }
    byte[] rnd = new byte[12];
    new SecureRandom().nextBytes(rnd);
    boundary = "----=_Part_" + new java.math.BigInteger(1, rnd).toString(16);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (Object o : parts)
    {
      FormVariable v = (FormVariable) o;
      out.writeBytes(("--" + boundary + "\r\n" + v.getHeaders() + "\r\n").getBytes(StandardCharsets.UTF_8));
      out.writeBytes(v.getBytes());
      out.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
    }
    out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
    if (limit >= 0 && out.size() > limit)
    {
      throw new ProviderException(153, "The form body exceeds the limit of " + limit + " bytes.");
    }
    content = out.toByteArray();
  }

  /** The live list of parts; add FormVariables to it. */
  public Vector getParts()
  {
    return parts;
  }

  public String getBoundary()
  {
    return boundary;
  }

  public byte[] getContent()
  {
    return content;
  }
}
