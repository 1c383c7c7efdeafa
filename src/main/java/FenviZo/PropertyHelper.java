package FenviZo;

/**
 * Small string and property helpers shared by the driver classes.
 */
public final class PropertyHelper {

  private PropertyHelper() {
  }

  /** Reads a Java system property, or the default when it is not set. */
  public static String getProperty(String name, String defaultValue) {
    return System.getProperty(name, defaultValue);
  }

  /** Compares two property names ignoring case. */
  public static boolean matches(String a, String b) {
    return a != null && a.equalsIgnoreCase(b);
  }

  /** The normalized key a property is stored under: no spaces, lower-case. */
  public static String toPropertyKey(String name) {
    return name.replace(" ", "").toLowerCase();
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
    return s != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
  }

  /** The message of an error, or its class name when it has none. */
  public static String errorMessage(Exception e) {
    return e.getMessage() != null ? e.getMessage() : e.toString();
  }
}
