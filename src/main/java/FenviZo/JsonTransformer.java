package FenviZo;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a JSON response into records (record mode). The document root is "/json"; every element
 * at a repeat xpath (each item when it is an array) becomes a JsonRecord whose names are the leaf
 * names under it, nested object names joined with "_" (Owner {id, name} gives Owner_id and
 * Owner_name) and array items added as further values of one name. An aggregate xpath keeps its
 * element as JSON text under the aggregate's column name; the values at the extra xpaths (for
 * example /json/info/more_records) are set on the records under their given names. In streaming
 * mode the text comes through write and the records go to the context's receiver (or to the
 * ResponseHandler) at finish; parse then only fills getRecords. Without streaming, parse hands the
 * records on itself.
 */
@SuppressWarnings("unchecked")
public class JsonTransformer {
  public static final int RECORD_MODE = 1;

  private static final JsonFactory FACTORY = new JsonFactory();

  /** A number or boolean, kept as its JSON text. */
  private static final class Literal {
    final String text;

    Literal(String text) {
      this.text = text;
    }
  }

  private final RequestConfig config;
  private final StringBuilder text = new StringBuilder();
  private boolean streaming;
  private int mode = RECORD_MODE;
  private String contentType;
  private boolean flattenArrays;
  private boolean flattenObjects;
  private boolean trimValues;
  private ResponseHandler responseHandler;
  private Hashtable<String, String> aggregates = new Hashtable<String, String>();
  private String subRepeatElement;
  private Hashtable<String, String> extraPaths = new Hashtable<String, String>();
  private final ArrayList<String> repeatElements = new ArrayList<String>();
  private boolean extrasOnEveryRecord = true;
  private ArrayList<JsonRecord> records = new ArrayList<JsonRecord>();

  public JsonTransformer(RequestConfig config) {
    this.config = config;
  }

  public void setStreaming(boolean streaming) {
    this.streaming = streaming;
  }

  /** Only RECORD_MODE is supported. */
  public void setMode(int mode) {
    this.mode = mode;
  }

  /** The text is already decoded, so the type is kept for information only. */
  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /** With true, an array in a record is kept as one JSON text value instead of several values. */
  public void setFlattenArrays(boolean flattenArrays) {
    this.flattenArrays = flattenArrays;
  }

  /** With true, a nested object in a record is kept as one JSON text value instead of "_" names. */
  public void setFlattenObjects(boolean flattenObjects) {
    this.flattenObjects = flattenObjects;
  }

  public void setTrimValues(boolean trimValues) {
    this.trimValues = trimValues;
  }

  public void setResponseHandler(ResponseHandler responseHandler) {
    this.responseHandler = responseHandler;
  }

  /** Absolute xpath (for example /json/data/Tag) to the column its JSON text is put under. */
  public void setAggregates(Hashtable<String, String> aggregates) {
    this.aggregates = aggregates == null ? new Hashtable<String, String>() : aggregates;
  }

  /**
   * An xpath under the repeat xpath whose items become the records instead; each also carries the
   * names of the element it is in, unless the item has the same name.
   */
  public void setSubRepeatElement(String xpath) {
    this.subRepeatElement = normalize(xpath);
  }

  /**
   * Sets several repeat xpaths (records come in this order) and the extra xpaths, each mapped to
   * the name its value is set under: on every record, or on the first only when onEveryRecord is
   * false.
   */
  public void setRepeatElements(Hashtable<String, String> extraPaths, ArrayList<String> xpaths, boolean onEveryRecord) {
    this.extraPaths = extraPaths == null ? new Hashtable<String, String>() : extraPaths;
    this.extrasOnEveryRecord = onEveryRecord;
    repeatElements.clear();
    for (String xpath : xpaths) {
      if (!PropertyHelper.isNullOrEmpty(xpath)) repeatElements.add(normalize(xpath));
    }
  }

  /** The same with one repeat xpath; null or empty gives no records. */
  public void setRepeatElement(Hashtable<String, String> extraPaths, String xpath, boolean onEveryRecord) {
    ArrayList<String> xpaths = new ArrayList<String>();
    xpaths.add(xpath);
    setRepeatElements(extraPaths, xpaths, onEveryRecord);
  }

  /** Adds response text (streaming mode). */
  public void write(char[] buf, int off, int len) {
    text.append(buf, off, len);
  }

  /**
   * Reads a whole JSON text with one repeat xpath into getRecords. An incomplete text (such as
   * the start of an error body) gives the records it holds. Without streaming the records are
   * then handed on as by finish.
   */
  public void parse(String json, String xpath) throws ApiException {
    ArrayList<String> xpaths = new ArrayList<String>();
    if (!PropertyHelper.isNullOrEmpty(xpath)) xpaths.add(normalize(xpath));
    records = toRecords(read(json, false), xpaths, null);
    if (!streaming) deliver();
  }

  /** The records of the last parse or finish. */
  public ArrayList<JsonRecord> getRecords() {
    return records;
  }

  /**
   * Ends the text given through write: its records go to the ResponseHandler when one is set,
   * otherwise to the context (its receiver, or its rows). An empty text gives no records.
   */
  public void finish() throws ApiException {
    records = toRecords(read(text.toString(), true), repeatElements, subRepeatElement);
    text.setLength(0);
    deliver();
  }

  private void deliver() throws ApiException {
    if (responseHandler != null) {
      for (JsonRecord record : records) {
        config.setResultRecord(record);
        try {
          responseHandler.onResult(config);
        } finally {
          config.setResultRecord(null);
        }
      }
      responseHandler.onRecords(records);
    } else {
      for (JsonRecord record : records) config.addRecord(record);
    }
  }

  /** The document as maps, lists, strings, Literals and nulls; null for an empty text. */
  private Object read(String json, boolean strict) throws ApiException {
    if (json == null || json.trim().isEmpty()) return null;
    Object root = null;
    Deque<Object> containers = new ArrayDeque<Object>();
    String field = null;
    try (JsonParser parser = FACTORY.createParser(json)) {
      JsonToken token;
      while ((token = parser.nextToken()) != null) {
        Object value;
        switch (token) {
          case FIELD_NAME:
            field = parser.currentName();
            continue;
          case END_OBJECT:
          case END_ARRAY:
            containers.pop();
            continue;
          case START_OBJECT:
            value = new LinkedHashMap<String, Object>();
            break;
          case START_ARRAY:
            value = new ArrayList<Object>();
            break;
          case VALUE_STRING:
            value = parser.getText();
            break;
          case VALUE_NULL:
            value = null;
            break;
          default:
            value = new Literal(parser.getText());
        }
        // A value is attached before it is filled, so an incomplete text keeps what it read.
        if (containers.isEmpty()) {
          if (root != null) break;
          root = value;
        } else if (containers.peek() instanceof Map) {
          ((Map<String, Object>) containers.peek()).put(field, value);
        } else {
          ((List<Object>) containers.peek()).add(value);
        }
        if (value instanceof Map || value instanceof List) containers.push(value);
      }
    } catch (IOException e) {
      if (strict) throw new ApiException(null, ErrorCategory.HTTP, "The response is not valid JSON: " + e.getMessage(), e);
    }
    return root;
  }

  private ArrayList<JsonRecord> toRecords(Object root, List<String> xpaths, String subXpath) {
    ArrayList<JsonRecord> result = new ArrayList<JsonRecord>();
    if (root == null) return result;
    HashMap<String, Integer> layout = new LinkedHashMap<String, Integer>();
    for (String xpath : xpaths) {
      ArrayList<Object> elements = new ArrayList<Object>();
      collect(root, "/json", xpath, elements);
      for (Object element : elements) {
        if (subXpath != null && subXpath.startsWith(xpath + "/")) {
          ArrayList<Object> items = new ArrayList<Object>();
          collect(element, xpath, subXpath, items);
          for (Object item : items) {
            JsonRecord record = new JsonRecord(layout);
            addElement(record, item, subXpath, null);
            JsonRecord parent = new JsonRecord();
            addElement(parent, element, xpath, subXpath);
            for (String key : parent.getKeys()) {
              for (int i = 0; record.getCount(key) == 0 && i < parent.getCount(key); i++) record.setAt(key, parent.getAt(key, i), i);
            }
            result.add(record);
          }
        } else {
          JsonRecord record = new JsonRecord(layout);
          addElement(record, element, xpath, null);
          result.add(record);
        }
      }
    }
    for (Map.Entry<String, String> extra : extraPaths.entrySet()) {
      ArrayList<Object> found = new ArrayList<Object>();
      collect(root, "/json", normalize(extra.getKey()), found);
      if (found.isEmpty() || found.get(0) instanceof Map) continue;
      for (int i = 0; i < result.size() && (i == 0 || extrasOnEveryRecord); i++) result.get(i).set(extra.getValue(), scalarText(found.get(0)));
    }
    for (JsonRecord record : result) record.fillLayout();
    return result;
  }

  /** Adds the elements at target under node (at path); the items of an array count one by one. */
  private static void collect(Object node, String path, String target, List<Object> out) {
    if (path.equals(target)) {
      if (node instanceof List) {
        for (Object item : (List<Object>) node) {
          if (item instanceof List)
            collect(item, path, target, out);
          else
            out.add(item);
        }
      } else {
        out.add(node);
      }
    } else if (target.startsWith(path + "/")) {
      if (node instanceof Map) {
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) collect(e.getValue(), path + "/" + e.getKey(), target, out);
      } else if (node instanceof List) {
        for (Object item : (List<Object>) node) collect(item, path, target, out);
      }
    }
  }

  private void addElement(JsonRecord record, Object element, String path, String skipPath) {
    if (element instanceof Map) {
      addFields(record, "", (Map<String, Object>) element, path, skipPath);
    } else {
      addValue(record, path.substring(path.lastIndexOf('/') + 1), element, path, skipPath);
    }
  }

  private void addFields(JsonRecord record, String prefix, Map<String, Object> object, String path, String skipPath) {
    for (Map.Entry<String, Object> e : object.entrySet()) {
      String key = prefix.isEmpty() ? e.getKey() : prefix + "_" + e.getKey();
      addValue(record, key, e.getValue(), path + "/" + e.getKey(), skipPath);
    }
  }

  private void addValue(JsonRecord record, String key, Object value, String path, String skipPath) {
    if (path.equals(skipPath)) return;
    String aggregate = aggregates.get(path);
    if (aggregate != null) {
      record.set(aggregate, toJson(value));
    } else if (value instanceof Map) {
      if (flattenObjects)
        record.set(key + "#", toJson(value));
      else
        addFields(record, key, (Map<String, Object>) value, path, skipPath);
    } else if (value instanceof List) {
      if (flattenArrays) {
        record.set(key + "#", toJson(value));
      } else {
        for (Object item : (List<Object>) value) addValue(record, key, item, path, skipPath);
      }
    } else {
      record.set(key + "#", scalarText(value));
    }
  }

  private String scalarText(Object value) {
    if (value == null) return null;
    String result = value instanceof Literal ? ((Literal) value).text : value instanceof String ? (String) value : toJson(value);
    return trimValues ? result.trim() : result;
  }

  private static String toJson(Object value) {
    StringBuilder json = new StringBuilder();
    appendJson(json, value);
    return json.toString();
  }

  private static void appendJson(StringBuilder json, Object value) {
    if (value == null) {
      json.append("null");
    } else if (value instanceof Literal) {
      json.append(((Literal) value).text);
    } else if (value instanceof String) {
      json.append('"').append(JsonStringEncoder.getInstance().quoteAsString((String) value)).append('"');
    } else if (value instanceof Map) {
      json.append('{');
      boolean first = true;
      for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
        if (!first) json.append(',');
        first = false;
        appendJson(json, e.getKey());
        json.append(':');
        appendJson(json, e.getValue());
      }
      json.append('}');
    } else {
      json.append('[');
      boolean first = true;
      for (Object item : (List<Object>) value) {
        if (!first) json.append(',');
        first = false;
        appendJson(json, item);
      }
      json.append(']');
    }
  }

  /** "/json/fields/" and "/json/fields" are the same xpath. */
  private static String normalize(String xpath) {
    if (xpath == null) return null;
    String result = xpath.trim();
    while (result.length() > 1 && result.endsWith("/")) result = result.substring(0, result.length() - 1);
    return result;
  }
}
