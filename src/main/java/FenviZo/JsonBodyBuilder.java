package FenviZo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a JSON request body from values set at paths such as "/json/data[0]/Owner/id".
 *
 * <p>A path is split at "/"; a leading "json" segment names the body itself. "name" is an object
 * member, "name[i]" or a segment "[i]" an array element, so "/json/data[0]/Last_Name",
 * "data/[0]/Last_Name" and "json/data[0]/Last_Name" all give {"data":[{"Last_Name":..}]}, and
 * "/json[0]/x" makes the body an array. Missing objects and arrays are created on the way; skipped
 * array elements are null. Setting a path again replaces its value.
 */
public class JsonBodyBuilder {

  private static final Pattern SEGMENT = Pattern.compile("([^\\[\\]]*)((?:\\[\\d+\\])*)");
  private static final Pattern INDEX = Pattern.compile("\\[(\\d+)\\]");
  private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");

  private JsonNode root;

  public JsonBodyBuilder() {
  }

  /**
   * Sets value at xpath, written as jsonType says (a {@link JsonValueType}). A null value is
   * written as null, and so is an empty number, boolean or raw value.
   */
  public void put(String xpath, String value, int jsonType) {
    List<Object> steps = parsePath(xpath);
    JsonNode node;
    switch (jsonType) {
      case JsonValueType.NUMBER:
        node = value != null && NUMBER.matcher(value.trim()).matches()
            ? new JsonNode(null, JsonValueType.NUMBER, value.trim(), null)
            : scalarOrNull(value);
        break;
      case JsonValueType.BOOLEAN:
        node = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)
            ? new JsonNode(null, JsonValueType.BOOLEAN, value.toLowerCase(), null)
            : scalarOrNull(value);
        break;
      case JsonValueType.RAW_JSON:
      case JsonValueType.OBJECT:
        node = new JsonNode(null, JsonValueType.RAW_JSON, value, null);
        break;
      case JsonValueType.ARRAY:
        String text = value;
        boolean atIndex = !steps.isEmpty() && steps.get(steps.size() - 1) instanceof Integer;
        if (text != null && !atIndex && !text.trim().startsWith("[")) {
          text = "[" + text + "]";
        }
        node = new JsonNode(null, JsonValueType.RAW_JSON, text, null);
        break;
      default:
        node = new JsonNode(null, JsonValueType.STRING, value, null);
    }
    set(steps, node);
  }

  /** Sets JSON text at xpath as it is; "" or null writes null. */
  public void putRaw(String xpath, String rawJson) {
    set(parsePath(xpath), new JsonNode(null, JsonValueType.RAW_JSON, rawJson, null));
  }

  /** The body's JSON text, or "" when nothing has been set. */
  @Override
  public String toString() {
    if (root == null) {
      return "";
    }
    StringBuilder out = new StringBuilder();
    JsonTreeWriter.write(out, root);
    return out.toString();
  }

  /** Forgets everything set so far. */
  public void clear() {
    root = null;
  }

  private static JsonNode scalarOrNull(String value) {
    return new JsonNode(null, JsonValueType.STRING, value == null || value.isEmpty() ? null : value, null);
  }

  /** Steps of a path: String for a member name, Integer for an array index. */
  private static List<Object> parsePath(String xpath) {
    List<Object> steps = new ArrayList<Object>();
    String[] segments = (xpath == null ? "" : xpath).split("/");
    boolean first = true;
    for (String segment : segments) {
      if (segment.isEmpty()) {
        continue;
      }
      Matcher m = SEGMENT.matcher(segment);
      if (!m.matches()) {
        steps.add(segment);
        first = false;
        continue;
      }
      String name = m.group(1);
      if (!name.isEmpty() && !(first && name.equals("json"))) {
        steps.add(name);
      }
      Matcher index = INDEX.matcher(m.group(2));
      while (index.find()) {
        steps.add(Integer.valueOf(index.group(1)));
      }
      first = false;
    }
    return steps;
  }

  private void set(List<Object> steps, JsonNode value) {
    if (steps.isEmpty()) {
      root = value;
      return;
    }
    root = container(root, steps.get(0));
    JsonNode parent = root;
    for (int i = 0; i < steps.size() - 1; i++) {
      Object step = steps.get(i);
      JsonNode child = container(find(parent, step), steps.get(i + 1));
      place(parent, step, child);
      parent = child;
    }
    place(parent, steps.get(steps.size() - 1), value);
  }

  /** node if it is (or its raw text parses to) the container the next step needs, else a new one. */
  private static JsonNode container(JsonNode node, Object nextStep) {
    int kind = nextStep instanceof Integer ? JsonValueType.ARRAY : JsonValueType.OBJECT;
    if (node != null && node.type == JsonValueType.RAW_JSON && node.value != null && !node.value.trim().isEmpty()) {
      try {
        Vector parsed = new JsonTreeParser().parse("", node.name, node.value, false);
        node = (JsonNode) parsed.get(0);
      } catch (IllegalArgumentException notJson) {
        node = null;
      }
    }
    if (node != null && node.type == kind) {
      return node;
    }
    return new JsonNode(null, kind, null, null);
  }

  private static JsonNode find(JsonNode parent, Object step) {
    if (step instanceof Integer) {
      int index = (Integer) step;
      return index < parent.children.size() ? (JsonNode) parent.children.get(index) : null;
    }
    for (Object child : parent.children) {
      if (step.equals(((JsonNode) child).name)) {
        return (JsonNode) child;
      }
    }
    return null;
  }

  private static void place(JsonNode parent, Object step, JsonNode child) {
    if (step instanceof Integer) {
      int index = (Integer) step;
      while (parent.children.size() <= index) {
        parent.children.add(new JsonNode(null, JsonValueType.STRING, null, null));
      }
      child.name = null;
      parent.children.set(index, child);
      return;
    }
    child.name = (String) step;
    for (int i = 0; i < parent.children.size(); i++) {
      if (step.equals(((JsonNode) parent.children.get(i)).name)) {
        parent.children.set(i, child);
        return;
      }
    }
    parent.children.add(child);
  }
}
