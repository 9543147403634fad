package nav;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.*;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.*;
import org.json.*;
import org.junit.jupiter.api.Test;

/** The NAV stand-in answers a filtered feed page by page and refuses a write with a stale ETag. */
class NavStandInTest {
  final HttpClient http = HttpClient.newHttpClient();
  final String auth = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes());

  HttpResponse<String> send(String method, String url, String etag, String body) throws Exception {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).header("Authorization", auth).header("Accept", "application/json")
        .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
    if (etag != null) b.header("If-Match", etag).header("Content-Type", "application/json");
    return http.send(b.build(), BodyHandlers.ofString());
  }

  @Test
  void filteredFeedPagesAndStaleEtagIsRefused() throws Exception {
    NavStandIn nav = NavStandIn.start(0, new String[] {"--user", "admin", "--password", "secret", "--page-size", "4"});
    try {
      String url = nav.getServiceUrl() + "Company('CRONUS%20International%20Ltd.')/Customer?$filter=Balance%20gt%201000%20and%20not%20Blocked"
          + "&$orderby=City,No%20desc&$select=No,City,Balance";
      List<String> got = new ArrayList<>();
      int pages = 0;
      for (; url != null; pages++) {
        JSONObject page = new JSONObject(send("GET", url, null, null).body());
        for (Object o : page.getJSONArray("value")) {
          JSONObject c = (JSONObject) o;
          assertTrue(c.getBigDecimal("Balance").doubleValue() > 1000);
          assertFalse(c.has("Name"));
          got.add(c.getString("City") + "/" + c.getString("No"));
        }
        url = page.optString("@odata.nextLink", null);
      }
      List<String> sorted = new ArrayList<>(got);
      sorted.sort(Comparator.comparing((String s) -> s.split("/")[0]).thenComparing(Comparator.<String>reverseOrder()));
      assertEquals(sorted, got);
      assertEquals(new HashSet<>(got).size(), got.size());
      assertEquals((got.size() + 3) / 4, pages);
      assertTrue(pages > 1, "the page size makes several pages");

      String one = nav.getServiceUrl() + "Customer('10000')";
      String etag = send("GET", one, null, null).headers().firstValue("ETag").orElseThrow();
      assertEquals(204, send("PATCH", one, etag, "{\"Name\":\"Renamed\"}").statusCode());
      HttpResponse<String> stale = send("PATCH", one, etag, "{\"Name\":\"Again\"}");
      assertEquals(412, stale.statusCode());
      assertTrue(new JSONObject(stale.body()).getJSONObject("error").getString("message").contains("Another user"));
      assertEquals("Renamed", new JSONObject(send("GET", one, null, null).body()).getString("Name"));
    } finally {
      nav.stop();
    }
  }
}
