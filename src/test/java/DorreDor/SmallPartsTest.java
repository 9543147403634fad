package DorreDor;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

class SmallPartsTest {
  @Test
  void messageFilterWithoutFiltersMatchesNothingAndKeepsLog() throws Exception {
    MessageFilter f = new MessageFilter();
    boolean[] matched = { false };
    f.matches("Message-ID: x\r\n\r\nbody".getBytes(), "a", "b", "c", matched);
    assertFalse(matched[0]);
    matched[0] = true;
    f.matches(new byte[0], "", "", "", matched);
    assertTrue(matched[0]);
    Field log = MessageFilter.class.getDeclaredField("log");
    log.setAccessible(true);
    f.append("one");
    f.append("two");
    assertEquals("one\r\ntwo\r\n", log.get(f).toString());
    f.clear();
    assertEquals("", log.get(f).toString());
  }

  @Test
  void nameValueTypeCopyEqualAndClone() throws Exception {
    NameValueType a = new NameValueType("n", "v", "t");
    assertNull(NameValueType.copyOf(null));
    assertTrue(NameValueType.isEqual(NameValueType.copyOf("other"), null));
    NameValueType c = NameValueType.copyOf(a);
    assertNotSame(a, c);
    assertTrue(NameValueType.isEqual(a, c));
    c.setType("T");
    assertFalse(NameValueType.isEqual(a, c));
    NameValueType k = (NameValueType) a.clone();
    assertNotSame(a, k);
    assertTrue(NameValueType.isEqual(a, k));
  }

  @Test
  void connectionParameterKeepsEmptyAndSecretInStep() throws Exception {
    ConnectionParameter p = new ConnectionParameter("host", "s3");
    assertFalse(p.isEmpty());
    p.setSecret("");
    assertTrue(p.isEmpty());
    p.setSecret("x");
    p.setEmpty(true);
    assertEquals("", p.getSecret());
    p.setSecret(null);
    assertTrue(p.isEmpty());
    p.setSecret("y");
    ConnectionParameter q = (ConnectionParameter) p.clone();
    assertNotSame(p, q);
    assertEquals("host", q.getAddress());
    assertEquals("y", q.getSecret());
    assertFalse(q.isEmpty());
  }

  @Test
  void resourceRefCopyIsDeepForValue() {
    ResourceRef r = new ResourceRef(new ResourceHeader(new ResourceValue(new byte[] { 1, 2 }), (short) 3, (short) 4));
    ResourceRef c = r.copy();
    assertNotSame(r.value, c.value);
    c.value.getData()[0] = 9;
    assertArrayEquals(new byte[] { 1, 2 }, r.value.getData());
    assertEquals(3, c.major);
    assertEquals(4, c.minor);
  }
}
