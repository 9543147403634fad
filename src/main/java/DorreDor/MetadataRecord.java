package DorreDor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * A record of named attributes, each holding one or more values. Names ignore case and keep the
 * order they were first set in. Setting "name#" appends a value, "name#2" sets the second; a plain
 * name replaces all values. Indexes are 1-based.
 */
public abstract class MetadataRecord {
  private static class Attribute {
    String name;
    List<String> values = new ArrayList<String>();
  }

  private final LinkedHashMap<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();

  public String getValue(String name) {
    int hash = name.lastIndexOf('#');
    if (hash > 0 && hash < name.length() - 1 && isDigits(name.substring(hash + 1)))
      return getValueAt(name.substring(0, hash), Integer.parseInt(name.substring(hash + 1)));
    return getValueAt(name, 1);
  }

  public void setValue(String name, String value) {
    int hash = name.lastIndexOf('#');
    if (hash > 0 && hash == name.length() - 1) {
      attribute(name.substring(0, hash)).values.add(value);
    } else if (hash > 0 && isDigits(name.substring(hash + 1))) {
      List<String> values = attribute(name.substring(0, hash)).values;
      int index = Integer.parseInt(name.substring(hash + 1));
      while (values.size() < index) values.add(null);
      values.set(index - 1, value);
    } else {
      List<String> values = attribute(name).values;
      values.clear();
      values.add(value);
    }
  }

  public String getValueAt(String name, int index) {
    Attribute a = attributes.get(name.toLowerCase());
    if (a == null || index < 1 || index > a.values.size()) return null;
    return a.values.get(index - 1);
  }

  public int getCount(String name) {
    Attribute a = attributes.get(name.toLowerCase());
    return a == null ? 0 : a.values.size();
  }

  public boolean contains(String name) {
    return attributes.containsKey(name.toLowerCase());
  }

  /**
   * The names matching a pattern in which "*" stands for any text, e.g. "entry:*".
   */
  public Vector getKeys(String pattern) {
    Vector<String> names = new Vector<String>();
    for (Attribute a : attributes.values())
      if (matches(pattern, a.name)) names.add(a.name);
    return names;
  }

  public void remove(String pattern) {
    for (Iterator<Attribute> it = attributes.values().iterator(); it.hasNext(); )
      if (matches(pattern, it.next().name)) it.remove();
  }

  private Attribute attribute(String name) {
    Attribute a = attributes.get(name.toLowerCase());
    if (a == null) {
      a = new Attribute();
      a.name = name;
      attributes.put(name.toLowerCase(), a);
    }
    return a;
  }

  static boolean matches(String pattern, String name) {
    StringBuilder regex = new StringBuilder();
    for (String part : pattern.toLowerCase().split("\\*", -1)) {
      if (regex.length() > 0 || pattern.startsWith("*")) regex.append(".*");
      regex.append(java.util.regex.Pattern.quote(part));
    }
    return name.toLowerCase().matches(regex.toString());
  }

  private static boolean isDigits(String s) {
    return s.length() > 0 && s.chars().allMatch(Character::isDigit);
  }
}
