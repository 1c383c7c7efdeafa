package FenviZo;

import java.util.Hashtable;

/**
 * Reads the connection string of a URL: "Key=Value;Key2=Value2". A value may be put in double
 * quotes; entries without "=" are skipped.
 */
public final class ConfigReader {

  private ConfigReader() {
  }

  public static Hashtable<String, String> parse(String text) {
    Hashtable<String, String> values = new Hashtable<String, String>();
    if (text == null) return values;
    for (String entry : text.split(";")) {
      int eq = entry.indexOf('=');
      if (eq <= 0) continue;
      String value = entry.substring(eq + 1).trim();
      if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
        value = value.substring(1, value.length() - 1);
      }
      values.put(entry.substring(0, eq).trim(), value);
    }
    return values;
  }
}
