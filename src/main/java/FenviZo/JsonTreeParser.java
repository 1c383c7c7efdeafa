/*
 * Turns JSON text into a tree of JsonNode objects that records each value's name, kind, text and
 * slash-separated path. parse picks a strict or lenient Jackson factory, reads the single root
 * value through the recursive read, and rejects any tokens left over. read consumes exactly one
 * value, including all nested tokens up to a container's closing token, so each recursive call
 * leaves the parser ready for the next sibling.
 */
package FenviZo;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads JSON text into a tree of {@link JsonNode}s.
 */
public class JsonTreeParser {

  /**
   * Both factories are built once and shared by every parse call; each call gets its own parser
   * from them.
   */
  private static final JsonFactory STRICT = new JsonFactory();
  private static final JsonFactory LENIENT = JsonFactory.builder()
      .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
      .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
      .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
      .enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
      .build();

  public JsonTreeParser() {
  }

  /**
   * Parses json into one root node named rootName at rootPath (for example "json" at "/json"),
   * returned as the only element of the vector. lenient also accepts single quotes, unquoted
   * names, comments and trailing commas. Text that is not JSON throws IllegalArgumentException.
   */
  public Vector parse(String rootPath, String rootName, String json, boolean lenient) {
    // Null or whitespace-only text fails here, before Jackson runs.
    if (json == null || json.trim().isEmpty()) {
      throw new IllegalArgumentException("No JSON to parse.");
    }
    try (JsonParser parser = (lenient ? LENIENT : STRICT).createParser(json)) {
      JsonToken token = parser.nextToken();
      JsonNode root = read(parser, token, rootName, rootPath);
      // Rejects a second root value; for example, "1 2" reads 1 and then finds the token for 2.
      if (parser.nextToken() != null) {
        throw new IllegalArgumentException("Unexpected text after the JSON value.");
      }
      Vector roots = new Vector();
      roots.add(root);
      return roots;
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
    }
  }

  /**
   * token must already be the current token. Member paths extend the parent path: member a under
   * "/json" becomes "/json/a".
   */
  private static JsonNode read(JsonParser parser, JsonToken token, String name, String path) throws IOException {
    if (token == null) {
      throw new IllegalArgumentException("Invalid JSON: unexpected end of input.");
    }
    switch (token) {
      case START_OBJECT: {
        JsonNode node = new JsonNode(name, JsonValueType.OBJECT, null, path);
        // Stops at END_OBJECT; each member value is read completely before the next name is
        // fetched.
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
          String member = parser.currentName();
          node.children.add(read(parser, parser.nextToken(), member, path + "/" + member));
        }
        return node;
      }
      case START_ARRAY: {
        JsonNode node = new JsonNode(name, JsonValueType.ARRAY, null, path);
        JsonToken next;
        while ((next = parser.nextToken()) != JsonToken.END_ARRAY) {
          // Elements have no name, and their index is the child count before the add, so the
          // second element of "/json/x" gets "/json/x/[1]".
          node.children.add(read(parser, next, null, path + "/[" + node.children.size() + "]"));
        }
        return node;
      }
      case VALUE_STRING:
        return new JsonNode(name, JsonValueType.STRING, parser.getText(), path);
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
        return new JsonNode(name, JsonValueType.NUMBER, parser.getText(), path);
      case VALUE_TRUE:
      case VALUE_FALSE:
        return new JsonNode(name, JsonValueType.BOOLEAN, parser.getText(), path);
      case VALUE_NULL:
        // JSON null becomes a STRING node with a null value, which JsonTreeWriter writes back as
        // null.
        return new JsonNode(name, JsonValueType.STRING, null, path);
      default:
        throw new IllegalArgumentException("Invalid JSON: unexpected " + token + ".");
    }
  }
}
