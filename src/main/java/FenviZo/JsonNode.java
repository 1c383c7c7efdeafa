package FenviZo;

import java.util.Vector;

/**
 * One node of a JSON tree read by {@link JsonTreeParser} or built by {@link JsonBodyBuilder}: an
 * object or array with children, or a scalar with its text.
 */
public class JsonNode {

  /** Member name in the parent object; null for an array element. */
  public String name;
  /** Scalar text (strings unescaped, numbers and booleans as written); null for JSON null. */
  public String value;
  /** Members of an object or elements of an array, in order; empty for a scalar. */
  public Vector children = new Vector();
  /** A {@link JsonValueType} kind: STRING, NUMBER, BOOLEAN, OBJECT, ARRAY or RAW_JSON (text kept as is). */
  public int type;
  /** Where the node sits, such as "/json/[0]/Owner": members add "/name", elements "/[i]". */
  public String path;

  public JsonNode(String name, int type, String value, String path) {
    this.name = name;
    this.type = type;
    this.value = value;
    this.path = path;
  }
}
