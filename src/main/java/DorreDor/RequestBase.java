package DorreDor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The project's HTTP client over HttpURLConnection. Set the URL, method, headers, credentials and
 * body, then call execute(), which returns the status; the status text, headers and body of the
 * response stay readable after it.
 * While a request runs, the on... hooks fire (a subclass such as PostRequest passes them on).
 */
public class RequestBase
{
  /** Guards the start of an action in subclasses. */
  protected final Object actionLock = new Object();
  /** PostRequest reads it; nothing sets it, so the response body is kept in memory. */
  protected OutputStream outputTarget;
  /** Progress of the request body [0] and the response body [1]. */
  protected final Transfer[] transfers = { new Transfer(), new Transfer() };

  private String url = "";
  private String method;
  private String contentType = "";
  private byte[] postData;
  private final List<String[]> headers = new ArrayList<>();
  private String user, password, authScheme;
  private int timeout;
  private final Hashtable<String, String> settings = new Hashtable<>();
  private String statusText = "";
  private byte[] responseBody = new byte[0];
  private final Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  /** The progress of one body: its length (-1 unknown) and the percent a byte count makes of it. */
  public static class Transfer
  {
    long length = -1;

    public int getProgress(long done)
    {
      // A length of 200 with 50 bytes done gives 25. An empty body counts as 100 and an unknown
      // length as -1.
      return length < 0 ? -1 : length == 0 ? 100 : (int) (done * 100 / length);
    }
  }

  /** The arguments are taken for the subclasses' shape; the client itself needs neither. */
  public RequestBase(Object element, Object caller)
  {
  }

  /** Sets the URL of the next request. */
  public void setUrl(String url)
  {
    this.url = url == null ? "" : url;
  }

  /** The URL of the next request. */
  public String getUrl()
  {
    return url;
  }

  /**
   * Sets the verb of execute(); null chooses POST with a body and GET without. Verbs that
   * HttpURLConnection lacks (MERGE, PATCH) go as POST with the header X-HTTP-Method.
   */
  public void setMethod(String method)
  {
    this.method = method;
  }

  /**
   * Sets the Content-Type sent with a body; with "" the JDK sends
   * application/x-www-form-urlencoded.
   */
  public void setContentType(String contentType)
  {
    this.contentType = contentType == null ? "" : contentType;
  }

  /** Sets the request body; null sends none. */
  public void setPostData(byte[] data)
  {
    postData = data;
  }

  /** Sets the request body to the UTF-8 bytes of text. */
  public void setPostData(String text)
  {
    postData = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
  }

  /** Adds a request header; a name may be added several times. */
  public void setHeader(String name, String value)
  {
    headers.add(new String[] { name, value });
  }

  /**
   * NONE (or null) sends no credentials, BASIC an Authorization header; DIGEST, NTLM and NEGOTIATE
   * are left to the JDK through an Authenticator on the connection.
   */
  public void setCredentials(String user, String password, String authScheme)
  {
    this.user = user;
    this.password = password == null ? "" : password;
    // Upper-cased so scheme names match in any case. Without this call authScheme stays null, but
    // user is null too, so send never reads it.
    this.authScheme = authScheme == null ? "NONE" : authScheme.toUpperCase();
  }

  /** Connect and read timeout in seconds; 0 waits without limit. */
  public void setTimeout(int seconds)
  {
    // 30 seconds gives 30000 ms, used for both the connect and the read timeout.
    timeout = seconds * 1000;
  }

  /** Sends the request with the method set (see setMethod) and returns the HTTP status. */
  public int execute() throws ProviderException
  {
    // A null method sends POST when a body is set and GET otherwise.
    return send(method != null ? method : postData != null ? "POST" : "GET", postData);
  }

  /** The reason phrase of the last response. */
  public String getStatusText()
  {
    return statusText;
  }

  /** The body of the last response, of error statuses too. */
  public byte[] getResponseBody()
  {
    return responseBody;
  }

  /** A header of the last response, name in any case; several values joined by ", "; null if absent. */
  public String getResponseHeader(String name)
  {
    return responseHeaders.get(name);
  }

  /** Reads ("name") or writes ("name=value") a configuration setting. */
  public String config(String setting) throws ProviderException
  {
    return getParameterValue(new ConfigRequest(setting));
  }

  /** Settings are kept by name; a read of an unset one gives "", a write gives "". */
  protected String getParameterValue(ConfigRequest request) throws ProviderException
  {
    if (request.isRead())
    {
      // Names are lower-cased, so reads and writes match in any case.
      return settings.getOrDefault(request.getName().toLowerCase(), "");
    }
    settings.put(request.getName().toLowerCase(), request.getValue());
    return "";
  }

  /** Runs the default action. */
  public void submit() throws ProviderException
  {
    perform(0);
  }

  /** Action 0 the default, 1 a GET without body, 2 a POST of the body, 4 forget body, type, response. */
  public void perform(int action) throws ProviderException
  {
    switch (action)
    {
    case 0:
      performDefaultAction();
      break;
    case 1:
      send("GET", null);
      break;
    case 2:
      send("POST", postData);
      break;
    case 4:
      // Action 4 also clears the last response through prepareAction.
      postData = null;
      contentType = "";
      prepareAction();
      break;
    default:
      // Action 3 and every number outside 0, 1, 2 and 4 throw.
      throw new IllegalArgumentException("Unknown action " + action);
    }
  }

  /** The default action is the send action 1, as the subclass performs it. */
  protected void performDefaultAction() throws ProviderException
  {
    perform(1);
  }

  /** Forgets the last response before a new action. */
  protected void prepareAction() throws ProviderException
  {
    statusText = "";
    responseBody = new byte[0];
    responseHeaders.clear();
  }

  /** Forgets the body and the response. */
  public void dispose(boolean exceptionHandler)
  {
    postData = null;
    prepareAction();
  }

  private int send(String verb, byte[] body) throws ProviderException
  {
    prepareAction();
    // The verb is upper-cased so the checks below see one spelling. GET and HEAD never send a
    // body.
    verb = verb.toUpperCase();
    if (verb.equals("GET") || verb.equals("HEAD"))
    {
      body = null;
    }
    String target = url;
    try
    {
      // Each pass is one hop. At most 10 redirects are followed, and the 11th response is returned
      // as it is.
      for (int hops = 0;; hops++)
      {
        onLog(1, verb + " " + target);
        HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
        // Redirects are handled here so that onRedirect can refuse one and a POST can turn into a
        // GET.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        // HttpURLConnection rejects other verbs such as PATCH, so they travel as POST with
        // X-HTTP-Method.
        if (Arrays.asList("GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE").contains(verb))
        {
          c.setRequestMethod(verb);
        }
        else
        {
          c.setRequestMethod("POST");
          c.setRequestProperty("X-HTTP-Method", verb);
        }
        for (String[] h : headers)
        {
          c.addRequestProperty(h[0], h[1]);
        }
        // Basic credentials go with the first request; other schemes answer a server challenge
        // through the JDK.
        if (user != null && authScheme.equals("BASIC"))
        {
          c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
              .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        else if (user != null && !authScheme.equals("NONE"))
        {
          c.setAuthenticator(new Authenticator()
          {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
              return new PasswordAuthentication(user, password.toCharArray());
            }
          });
        }
        if (body != null)
        {
          if (!contentType.isEmpty())
          {
            c.setRequestProperty("Content-Type", contentType);
          }
          c.setDoOutput(true);
          transfers[0].length = body.length;
          onStartTransfer(0);
          try (OutputStream out = c.getOutputStream())
          {
            out.write(body);
          }
          // Reported once with the whole body after writing, not per chunk.
          onBytes(0, body.length, body);
          onEndTransfer(0);
        }
        int code = c.getResponseCode();
        String location = c.getHeaderField("Location");
        if (code / 100 == 3 && location != null && hops < 10)
        {
          boolean[] accept = { true };
          onRedirect(location, accept);
          if (accept[0])
          {
            // Location is resolved against the current URL, so relative redirects work.
            target = new URL(new URL(target), location).toString();
            // A 303 always becomes GET, and a 301 or 302 turns only a POST into GET. A 307 or 308
            // keeps the verb and resends the body.
            if (code == 303 || (code < 307 && verb.equals("POST")))
            {
              verb = "GET";
              body = null;
            }
            continue;
          }
        }
        onStatus(code, c.getResponseMessage() == null ? "" : c.getResponseMessage());
        // Headers in the order sent (getHeaderFields lists a repeated header's values reversed)
        for (int i = 0; c.getHeaderField(i) != null; i++)
        {
          String name = c.getHeaderFieldKey(i), v = c.getHeaderField(i);
          // Index 0 holds the status line, whose key is null.
          if (name == null)
          {
            continue; // the status line
          }
          // A repeated header is joined: "a" then "b" gives "a, b".
          responseHeaders.merge(name, v, (a, b) -> a + ", " + b);
          onHeader(name, v);
          if (name.equalsIgnoreCase("Set-Cookie"))
          {
            for (HttpCookie k : HttpCookie.parse(v))
            {
              onCookie(k.getName(), k.getValue(), String.valueOf(k.getMaxAge()), k.getDomain(),
                  k.getPath(), k.getSecure());
            }
          }
        }
        ByteArrayOutputStream mem = new ByteArrayOutputStream();
        // Error statuses read the error stream, which may be null; the body then stays empty.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null)
        {
          // This is -1 when the server gives no length, so progress reports -1.
          transfers[1].length = c.getContentLengthLong();
          onStartTransfer(1);
          try (in)
          {
            byte[] buf = new byte[8192];
            long done = 0;
            for (int n; (n = in.read(buf)) > 0;)
            {
              done += n;
              mem.write(buf, 0, n);
              // total is the running byte count so far, and data is a copy of this chunk only.
              onBytes(1, done, Arrays.copyOf(buf, n));
            }
          }
          onEndTransfer(1);
        }
        responseBody = mem.toByteArray();
        return code;
      }
    }
    catch (IOException | IllegalArgumentException e)
    {
      onError(151, e.toString());
      // Bad URLs and I/O failures both surface as ProviderException 151, with the cause attached.
      ProviderException pe = new ProviderException(151, "HTTP request to " + target + " failed: " + e);
      pe.initCause(e);
      throw pe;
    }
  }

  /** Records the status line of the response. */
  public void onStatus(int code, String text)
  {
    statusText = text;
  }

  /** Hooks of the request's events; see RequestListener for their meaning. */
  public void onError(int code, String description)
  {
  }

  public void onConnectionStatus(String event, int code, String description, String target)
  {
  }

  public void onRedirect(String location, boolean[] accept)
  {
  }

  public void onHeader(String name, String value)
  {
  }

  public void onCookie(String name, String value, String expires, String domain, String path,
      boolean secure)
  {
  }

  public void onStartTransfer(int direction)
  {
  }

  public void onBytes(int direction, long total, byte[] data)
  {
  }

  public void onEndTransfer(int direction)
  {
  }

  public void onLog(int level, String message)
  {
  }
}
