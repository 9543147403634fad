package DorreDor;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PostRequestTest {
  HttpServer server;
  String url;
  /**
   * Written on the server's handler thread and read on the test thread.
   */
  volatile String method, uri, body;
  volatile Headers seen;
  /**
   * arrived shows the slow request has reached the server; release lets it answer, or it answers
   * after 5 s anyway.
   */
  final CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);

  @BeforeEach
  void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      method = x.getRequestMethod();
      uri = x.getRequestURI().toString();
      seen = x.getRequestHeaders();
      body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (uri.startsWith("/slow")) {
        arrived.countDown();
        try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
      }
      byte[] out = ("got:" + body).getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().add("X-Seen", "yes");
      // Two values of one header, to check how they are joined.
      x.getResponseHeaders().add("X-Seen", "again");
      x.sendResponseHeaders(uri.startsWith("/missing") ? 404 : 200, out.length);
      x.getResponseBody().write(out);
      x.close();
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  @Test
  void postsUrlEncodedAndListenerHearsResponse() {
    List<String> events = new ArrayList<>();
    ByteArrayOutputStreamHolder data = new ByteArrayOutputStreamHolder();
    RequestListener listener = new RequestListener() {
      public void onStatus(int status, String text) { events.add("status " + status); }
      public void onHeader(String name, String value) { events.add(name.toLowerCase() + "=" + value); }
      public void onStartTransfer(int d) { events.add("start " + d); }
      // Transfer 1 carries the response; chunks of transfer 0 are ignored here.
      public void onBytes(int d, long total, int percent, byte[] chunk) { if (d == 1) data.add(chunk, percent); }
      public void onEndTransfer(int d) { events.add("end " + d); }
    };
    PostRequest r = new PostRequest(listener, null);
    r.setUrl(url + "/form");
    r.addVariable("a", "1");
    r.addVariable("b c", "x&y=ü");
    r.submit();
    assertEquals("POST", method);
    assertEquals("application/x-www-form-urlencoded", seen.getFirst("Content-Type"));
    // Space is sent as "+", and "&", "=" and "ü" are percent-encoded, ü as its UTF-8 bytes %C3%BC.
    assertEquals("a=1&b+c=x%26y%3D%C3%BC", body);
    assertTrue(events.containsAll(List.of("status 200", "x-seen=yes", "start 0", "end 0", "start 1", "end 1")), events.toString());
    assertEquals("got:" + body, data.text());
    assertEquals(100, data.lastPercent);
    assertEquals("false", r.config("usePlatformURLEncoder"));
    // config("name=value") returns an empty string; config("name") returns the value.
    assertEquals("", r.config("usePlatformURLEncoder=true"));
    assertEquals("false", r.config("usePlatformURLEncoder"));
  }

  static class ByteArrayOutputStreamHolder {
    final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    int lastPercent;
    void add(byte[] b, int p) { out.writeBytes(b); lastPercent = p; }
    String text() { return out.toString(StandardCharsets.UTF_8); }
  }

  @Test
  void multipartBoundaryMatchesBody() {
    PostRequest r = new PostRequest(null, null);
    r.setUrl(url + "/mp");
    r.addVariable("a", "1");
    r.addVariable("b", "two words ü");
    // EncType 1 is multipart, 0 URL-encoded, 2 a GET query string.
    r.setEncType(1);
    r.submit();
    // Submitting twice must still give a Content-Type boundary that matches the body of the last
    // request.
    r.submit();
    String ct = seen.getFirst("Content-Type");
    assertTrue(ct.startsWith("multipart/form-data; boundary=\""), ct);
    // The boundary is quoted in the header; the body uses CRLF lines, sends ü unencoded and ends
    // with the boundary followed by "--".
    String boundary = ct.substring(ct.indexOf('"') + 1, ct.lastIndexOf('"'));
    assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n"
        + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\ntwo words ü\r\n"
        + "--" + boundary + "--\r\n", body);
    assertEquals("got:" + body, new String(r.getResponseBody(), StandardCharsets.UTF_8));
    r.setEncType(0);
    r.submit();
    assertEquals("a=1&b=two+words+%C3%BC", body);
  }

  @Test
  void queryStringResetAndIndexErrors() {
    PostRequest r = new PostRequest(null, null);
    r.setUrl(url + "/q");
    r.addVariable("a", "1");
    r.addVariable("b", "2");
    r.setEncType(2);
    r.submit();
    assertEquals("GET", method);
    assertEquals("/q?a=1&b=2", uri);
    assertEquals("", body);
    assertNull(seen.getFirst("Content-Type"));
    // A repeated submit does not append the variables again.
    r.submit();
    assertEquals("/q?a=1&b=2", uri);
    r.setUrl(url + "/q?x=0");
    r.submit();
    // An existing query is kept and the variables follow after "&".
    assertEquals("/q?x=0&a=1&b=2", uri);
    // After sendQuery there are no variables and EncType is back to 0.
    r.sendQuery();
    assertEquals(0, r.getVariableCount());
    assertEquals(0, r.getEncType());
    // Code 202 for any index outside 0..count-1: on an empty list, a negative index, and an index
    // equal to the count.
    assertEquals(202, assertThrows(ProviderException.class, () -> r.getVariable(0)).getCode());
    r.addVariable("c", "3");
    assertEquals(202, assertThrows(ProviderException.class, () -> r.getVariable(-1)).getCode());
    assertEquals(202, assertThrows(ProviderException.class, () -> r.getVariable(1)).getCode());
  }

  @Test
  void secondActionWhileOneRunsIsBusy() throws Exception {
    PostRequest r = new PostRequest(null, null);
    r.setUrl(url + "/slow");
    r.addVariable("a", "1");
    Thread t = new Thread(r::submit);
    t.start();
    assertTrue(arrived.await(5, TimeUnit.SECONDS));
    // While the first submit is held in the server, a second action fails at once with code 143
    // instead of waiting.
    assertEquals(143, assertThrows(ProviderException.class, r::sendMultipart).getCode());
    release.countDown();
    t.join(5000);
    r.setUrl(url + "/again");
    // Once the first action ends, the same request works again and keeps its variables.
    r.submit();
    assertEquals("a=1", body);
  }

  @Test
  void patchGoesAsPostWithOverrideAndBasicAuth() {
    RequestBase r = new RequestBase(null, null);
    r.setUrl(url + "/missing");
    r.setMethod("PATCH");
    r.setHeader("Accept", "application/json");
    r.setCredentials("user", "pw", "basic");
    r.setContentType("application/json");
    r.setPostData("{\"x\":1}");
    // execute returns the status, so a 404 is not an exception. PATCH goes out as POST with
    // X-HTTP-Method; the Basic header is Base64 of "user:pw".
    assertEquals(404, r.execute());
    assertEquals("POST", method);
    assertEquals("PATCH", seen.getFirst("X-HTTP-Method"));
    assertEquals("Basic dXNlcjpwdw==", seen.getFirst("Authorization"));
    assertEquals("application/json", seen.getFirst("Accept"));
    assertEquals("got:{\"x\":1}", new String(r.getResponseBody(), StandardCharsets.UTF_8));
    // Header lookup ignores case, and repeated values are joined with ", ".
    assertEquals("yes, again", r.getResponseHeader("x-seen")); // in the order sent
    // "NONE" sends no Authorization header.
    r.setCredentials("user", "pw", "NONE");
    r.setMethod("DELETE");
    r.setPostData((byte[]) null);
    // DELETE goes out with its own method, without the override.
    assertEquals(404, r.execute());
    assertEquals("DELETE", method);
    assertNull(seen.getFirst("Authorization"));
  }
}
