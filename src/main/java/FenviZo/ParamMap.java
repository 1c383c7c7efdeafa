package FenviZo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named string properties of a parsed statement, e.g. "isSelectAllQuery" = "true" for SELECT *.
 */
public class ParamMap {

  private final Map<String, String> values = new LinkedHashMap<String, String>();

  public void put(String name, String value) {
    values.put(name, value);
  }

  /** The live map of all properties. */
  public Map<String, String> getValues() {
    return values;
  }
}
