package FenviZo;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An ordered record of name/value pairs: request parameters, a parsed JSON element or an output
 * row. A name may hold several values (getAt/getCount; set on a name ending in "#" appends one).
 * The layout maps each name to a position in the value list; the records of one response share
 * one layout, so names added to it (aliases) apply to all of them.
 */
public class JsonRecord {
  private final HashMap<String, Integer> columnIndexes;
  private final Vector<Object> values = new Vector<Object>();
  private final BitSet present = new BitSet();
  private final HashMap<Integer, ArrayList<String>> moreValues = new HashMap<Integer, ArrayList<String>>();

  public JsonRecord() {
    this(new LinkedHashMap<String, Integer>());
  }

  JsonRecord(HashMap<String, Integer> layout) {
    this.columnIndexes = layout;
  }

  /** The first value of a name, or null when it has none. Names match exactly, else ignoring case. */
  public String get(String name) {
    return getAt(name, 0);
  }

  /** The value at index of a name, or null. */
  public String getAt(String name, int index) {
    int position = positionOf(name);
    if (position < 0 || index < 0) return null;
    if (index == 0) return position < values.size() ? asText(values.get(position)) : null;
    ArrayList<String> more = moreValues.get(position);
    return more != null && index <= more.size() ? more.get(index - 1) : null;
  }

  /** How many values a name holds. */
  public int getCount(String name) {
    int position = positionOf(name);
    if (position < 0 || !isPresent(position)) return 0;
    ArrayList<String> more = moreValues.get(position);
    return 1 + (more == null ? 0 : more.size());
  }

  /** Sets the only value of a name; a name ending in "#" adds a value to the name without it. */
  public void set(String name, String value) {
    if (name.endsWith("#")) {
      String key = name.substring(0, name.length() - 1);
      setAt(key, value, getCount(key));
      return;
    }
    int position = positionFor(name);
    moreValues.remove(position);
    store(position, value);
  }

  /** Sets the value at index of a name; missing values before it become null. */
  public void setAt(String name, String value, int index) {
    int position = positionFor(name);
    if (index <= 0) {
      store(position, value);
      return;
    }
    if (!isPresent(position)) store(position, null);
    ArrayList<String> more = moreValues.get(position);
    if (more == null) {
      more = new ArrayList<String>();
      moreValues.put(position, more);
    }
    while (more.size() < index) more.add(null);
    more.set(index - 1, value);
  }

  /** The names that hold a value in this record, in order. */
  public String[] getKeys() {
    ArrayList<String> keys = new ArrayList<String>();
    for (Map.Entry<String, Integer> e : sortedColumns()) {
      if (isPresent(e.getValue()) && !keys.contains(e.getKey())) keys.add(e.getKey());
    }
    return keys.toArray(new String[0]);
  }

  /** The names matching a pattern with * and ? wildcards, ignoring case, for example "details_*". */
  public String[] findKeys(String pattern) {
    String regex = "(?i)" + java.util.regex.Pattern.quote(pattern).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
    ArrayList<String> keys = new ArrayList<String>();
    for (String key : getKeys()) {
      if (key.matches(regex)) keys.add(key);
    }
    return keys.toArray(new String[0]);
  }

  /** Removes the values of every name matching a pattern with * and ? wildcards ("*" clears the record). */
  public void remove(String pattern) {
    for (String key : findKeys(pattern)) {
      int position = positionOf(key);
      values.set(position, null);
      present.clear(position);
      moreValues.remove(position);
    }
  }

  /** The live layout: name to position in getValues(). Several names may share a position. */
  public HashMap getColumnIndexes() {
    return columnIndexes;
  }

  /** The live list of first values by position. */
  public Vector getValues() {
    return values;
  }

  /** A new record with the same names and values and a layout of its own. */
  JsonRecord copy() {
    JsonRecord copy = new JsonRecord();
    for (Map.Entry<String, Integer> e : sortedColumns()) {
      int position = e.getValue();
      if (!isPresent(position)) continue;
      copy.set(e.getKey(), asText(values.get(position)));
      ArrayList<String> more = moreValues.get(position);
      for (int i = 0; more != null && i < more.size(); i++) copy.setAt(e.getKey(), more.get(i), i + 1);
    }
    return copy;
  }

  /** Pads the value list to the layout, so values can be set at any position of it. */
  void fillLayout() {
    int size = 0;
    for (Integer position : columnIndexes.values()) size = Math.max(size, position + 1);
    if (values.size() < size) values.setSize(size);
  }

  private boolean isPresent(int position) {
    return position < values.size() && (present.get(position) || values.get(position) != null);
  }

  private void store(int position, String value) {
    if (values.size() <= position) values.setSize(position + 1);
    values.set(position, value);
    present.set(position);
  }

  private int positionOf(String name) {
    if (name == null) return -1;
    Integer position = columnIndexes.get(name);
    if (position == null) {
      for (Map.Entry<String, Integer> e : columnIndexes.entrySet()) {
        if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
      }
      return -1;
    }
    return position;
  }

  private int positionFor(String name) {
    int position = positionOf(name);
    if (position >= 0) return position;
    position = values.size();
    for (Integer p : columnIndexes.values()) position = Math.max(position, p + 1);
    columnIndexes.put(name, position);
    return position;
  }

  ArrayList<Map.Entry<String, Integer>> sortedColumns() {
    ArrayList<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(columnIndexes.entrySet());
    entries.sort((a, b) -> Integer.compare(a.getValue(), b.getValue()));
    return entries;
  }

  static String asText(Object value) {
    return value == null ? null : value.toString();
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder();
    for (String key : getKeys()) {
      if (text.length() > 0) text.append(", ");
      text.append(key).append('=').append(get(key));
    }
    return "{" + text + "}";
  }
}
