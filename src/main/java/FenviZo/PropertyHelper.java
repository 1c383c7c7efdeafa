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

  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  /** Exact, null-safe comparison. */
  public static boolean isEqual(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /** Whether text contains part; false when either is null. */
  public static boolean contains(String text, String part, boolean ignoreCase) {
    if (text == null || part == null) return false;
    return ignoreCase ? text.toLowerCase().contains(part.toLowerCase()) : text.contains(part);
  }

  /** The pieces of s between each occurrence of the separator (taken literally); none for null. */
  public static String[] split(String s, String separator) {
    if (s == null) return new String[0];
    return s.split(java.util.regex.Pattern.quote(separator), -1);
  }

  public static String intToString(int value) {
    return Integer.toString(value);
  }

  /** The number in s; the default when s is null or blank. Other non-numbers throw ValueFormatException. */
  public static int toInt(String s, int defaultValue) {
    if (s == null || s.trim().isEmpty()) return defaultValue;
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      throw new ValueFormatException("'" + s + "' is not a number.", e);
    }
  }

  /** true/yes/on/1 and false/no/off/0, ignoring case; the default for anything else. */
  public static boolean toBoolean(String s, boolean defaultValue) {
    if (s == null) return defaultValue;
    switch (s.trim().toLowerCase()) {
      case "true":
      case "yes":
      case "on":
      case "1":
        return true;
      case "false":
      case "no":
      case "off":
      case "0":
        return false;
      default:
        return defaultValue;
    }
  }

  /** The message of an error, or its class name when it has none. */
  public static String errorMessage(Exception e) {
    return e.getMessage() != null ? e.getMessage() : e.toString();
  }
  public static String defaultIfEmpty(String s, String defaultValue) {
    return isNullOrEmpty(s) ? defaultValue : s;
  }

  /** Replaces every occurrence of from; null stays null. */
  public static String replace(String s, String from, String to) {
    return s == null ? null : s.replace(from, to);
  }

  public static String replaceIgnoreCase(String s, String from, String to) {
    return s == null ? null : s.replaceAll("(?i)" + java.util.regex.Pattern.quote(from), java.util.regex.Matcher.quoteReplacement(to));
  }

  public static String toLower(String s) {
    return s == null ? null : s.toLowerCase();
  }

  /** The key a name is compared under: lower-case. */
  public static String normalizeKey(String s) {
    return toLower(s);
  }

  public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
    return s != null && s.length() >= suffix.length() && s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
  }

  /** True when the array (which may be null) holds the value. */
  public static boolean arrayContains(String[] values, String value, boolean ignoreCase) {
    if (values == null) return false;
    for (String v : values) {
      if (ignoreCase ? equalsIgnoreCase(v, value) : isEqual(v, value)) return true;
    }
    return false;
  }

  public static String boolToString(boolean value) {
    return value ? "true" : "false";
  }

  /** The name of an operation as messages and requests show it, e.g. "UPDATE". */
  public static String operationLabel(SqlOperation operation) {
    return operation.name();
  }

  /** A name reduced to letters, digits and underscores. */
  public static String toSimpleName(String name) {
    return name == null ? null : name.replaceAll("[^A-Za-z0-9_]", "");
  }

  /** Fills the {0} placeholder of a pattern. */
  public static String format(String pattern, String arg0) {
    return formatMessage(pattern, new String[] { arg0 });
  }

  /** Fills the {0}, {1} ... placeholders of a pattern. */
  public static String formatMessage(String pattern, String[] args) {
    for (int i = 0; i < args.length; i++) pattern = pattern.replace("{" + i + "}", String.valueOf(args[i]));
    return pattern;
  }

  public static String join(String separator, java.util.List<?> values) {
    StringBuilder text = new StringBuilder();
    for (Object value : values) {
      if (text.length() > 0) text.append(separator);
      text.append(value);
    }
    return text.toString();
  }

  /** A separated list as a JSON array of strings, or "" for an empty list. */
  public static String listToJson(String list, String separator) {
    if (isNullOrEmpty(list)) return "";
    StringBuilder json = new StringBuilder("[");
    for (String item : list.split(java.util.regex.Pattern.quote(separator))) {
      if (json.length() > 1) json.append(",");
      json.append('"').append(item.trim().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    }
    return json.append("]").toString();
  }

  /** Records where the error message, code and rate-limit text of a response are found. */
  public static void configureErrorPaths(JsonRecord params, String[] messagePaths, String[] codePaths, String[] detailPaths,
      String[] rateLimitMessages, String[] unused1, String[] unused2, String[] unused3, String format) {
    for (String path : messagePaths) params.set("errormessagepath#", path);
    for (String path : codePaths) params.set("errorcodepath#", path);
    for (String text : rateLimitMessages) params.set("ratelimitmessage#", text);
    params.set("errorformat", format);
  }

  /** Copies the connection's request settings (Timeout) into request parameters. */
  public static void applySettings(ComponentBase settings, JsonRecord params, boolean overwrite) {
    if (overwrite || isNullOrEmpty(params.get("timeout"))) params.set("timeout", settings.getProperty("Timeout"));
  }

  /** Copies every value of one record into another; existing values stay unless overwrite. */
  public static void copyProperties(JsonRecord from, JsonRecord to, boolean overwrite) {
    for (String key : from.getKeys()) {
      if (!overwrite && to.getCount(key) > 0) continue;
      for (int i = 0; i < from.getCount(key); i++) to.setAt(key, from.getAt(key, i), i);
    }
  }

  /** Percent-encodes text as UTF-8 for a URL query value or path segment (a space gives %20); null gives "". */
  public static String urlEncode(String s) {
    if (s == null) return "";
    return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
  }

  /** The keys of a table as text, in ascending order (null gives none). */
  public static java.util.List<String> sortedKeys(java.util.Map<?, ?> table) {
    java.util.List<String> keys = new java.util.ArrayList<String>();
    if (table != null) for (Object key : table.keySet()) keys.add(String.valueOf(key));
    java.util.Collections.sort(keys);
    return keys;
  }

  /** Waits the given milliseconds (none for 0 or less); an interrupt ends the wait as an error. */
  public static void waitFor(Object owner, int millis) throws ApiException {
    if (millis <= 0) return;
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw ErrorUtil.wrap(e);
    }
  }

  /** length bytes from offset as UTF-8 text. */
  public static String bytesToString(byte[] data, int offset, int length) {
    return new String(data, offset, length, java.nio.charset.StandardCharsets.UTF_8);
  }

  /** -1, 0 or 1 as a sorts before, with or after b; case is ignored unless caseSensitive. */
  public static int compareStrings(String a, String b, boolean caseSensitive) {
    return Integer.signum(caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b));
  }

  /** s without leading and trailing white space; null stays null. */
  public static String trim(String s) {
    return s == null ? null : s.trim();
  }
}
