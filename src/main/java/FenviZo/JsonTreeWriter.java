/*
 * Removes nodes by path and writes JsonNode trees back out as compact JSON text with no
 * whitespace. serialize starts from the roots, and write and writeChildren recurse through OBJECT
 * and ARRAY nodes. Object members take their name from the child's name, and array elements ignore
 * theirs.
 */
package FenviZo;

import java.util.Vector;

/**
 * Edits and writes out trees of {@link JsonNode}s as JSON text.
 */
public final class JsonTreeWriter {

  private JsonTreeWriter() {
  }

  /** Removes every node whose path equals xpath (ignoring case) from nodes or their descendants. */
  public static void removePath(Vector nodes, String xpath) {
    // Walks from the end so that removing index i does not shift the elements still to be visited.
    // A matching node goes with its whole subtree, and its children are not searched.
    for (int i = nodes.size() - 1; i >= 0; i--) {
      JsonNode node = (JsonNode) nodes.get(i);
      if (node.path != null && node.path.equalsIgnoreCase(xpath)) {
        nodes.remove(i);
      } else {
        removePath(node.children, xpath);
      }
    }
  }

  /** JSON text of the root node; several roots are written as one array, none as "". */
  public static String serialize(Vector rootNodes) {
    StringBuilder out = new StringBuilder();
    // With no roots, nothing is appended and "" is returned.
    if (rootNodes.size() == 1) {
      write(out, (JsonNode) rootNodes.get(0));
    } else if (rootNodes.size() > 1) {
      writeChildren(out, rootNodes, false);
    }
    return out.toString();
  }

  static void write(StringBuilder out, JsonNode node) {
    if (node.type == JsonValueType.OBJECT) {
      writeChildren(out, node.children, true);
    } else if (node.type == JsonValueType.ARRAY) {
      writeChildren(out, node.children, false);
    } else if (node.value == null) {
      out.append("null");
    } else if (node.type == JsonValueType.STRING) {
      quote(out, node.value);
    } else if (node.value.isEmpty()) {
      // A number or boolean node with empty text is written as null, because bare empty text would
      // not be valid JSON.
      out.append("null");
    } else {
      // Number and boolean text is appended exactly as parsed, for example 1.50 or true.
      out.append(node.value);
    }
  }

  private static void writeChildren(StringBuilder out, Vector children, boolean object) {
    out.append(object ? '{' : '[');
    for (int i = 0; i < children.size(); i++) {
      JsonNode child = (JsonNode) children.get(i);
      if (i > 0) {
        out.append(',');
      }
      if (object) {
        quote(out, child.name);
        out.append(':');
      }
      write(out, child);
    }
    out.append(object ? '}' : ']');
  }

  static void quote(StringBuilder out, String text) {
    out.append('"');
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '"': out.append("\\\""); break;
        case '\\': out.append("\\\\"); break;
        case '\n': out.append("\\n"); break;
        case '\r': out.append("\\r"); break;
        case '\t': out.append("\\t"); break;
        case '\b': out.append("\\b"); break;
        case '\f': out.append("\\f"); break;
        default:
          if (c < 0x20) {
            out.append(String.format("\\u%04x", (int) c));
          } else {
            out.append(c);
          }
      }
    }
    out.append('"');
  }
}
