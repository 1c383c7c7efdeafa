package FenviZo;

/**
 * Converts SQL values (String, Number, Boolean, java.util.Date, DateUtil, java.time values or
 * null) to the Java type a function works with; null gives the default.
 */
public final class ValueConverter {

  private ValueConverter() {
  }

  /** The value as text: dates as "yyyy-MM-dd HH:mm:ss[.f]", byte arrays as UTF-8. */
  public static String toText(Object value, String defaultValue) {
    if (value == null) return defaultValue;
    if (value instanceof String) return (String) value;
    if (value instanceof char[]) return new String((char[]) value);
    if (value instanceof byte[]) return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
    if (value instanceof java.sql.Date || value instanceof java.sql.Time || value instanceof java.sql.Timestamp) return value.toString();
    if (value instanceof java.util.Date) return new java.sql.Timestamp(((java.util.Date) value).getTime()).toString();
    if (value instanceof DateUtil) return toTimestamp((DateUtil) value).toString();
    return value.toString();
  }

  /** The value as a whole number; text must be a number, booleans give 1 or 0. */
  public static int toInt(Object value, int defaultValue) throws ApiException {
    if (value == null) return defaultValue;
    if (value instanceof Number) return ((Number) value).intValue();
    if (value instanceof Boolean) return ((Boolean) value).booleanValue() ? 1 : 0;
    String text = toText(value, "").trim();
    if (text.isEmpty()) return defaultValue;
    try {
      return new java.math.BigDecimal(text).intValue();
    } catch (NumberFormatException e) {
      throw ApiErrors.create(327684, "The value '{0}' is not a number.", text);
    }
  }

  /** The value as a double; text must be a number, booleans give 1 or 0. */
  public static double toDouble(Object value, double defaultValue) throws ApiException {
    if (value == null) return defaultValue;
    if (value instanceof Number) return ((Number) value).doubleValue();
    if (value instanceof Boolean) return ((Boolean) value).booleanValue() ? 1 : 0;
    String text = toText(value, "").trim();
    if (text.isEmpty()) return defaultValue;
    try {
      return Double.parseDouble(text);
    } catch (NumberFormatException e) {
      throw ApiErrors.create(327684, "The value '{0}' is not a number.", text);
    }
  }

  /** The value as a point in time; text is read by DateUtil.parse, a number is epoch milliseconds. */
  public static DateUtil toDate(Object value, DateUtil defaultValue) throws ApiException {
    if (value == null) return defaultValue;
    if (value instanceof DateUtil) return (DateUtil) value;
    if (value instanceof java.sql.Date) return DateUtil.parse(value.toString());
    if (value instanceof java.util.Date) return DateUtil.fromEpoch(((java.util.Date) value).getTime(), true);
    if (value instanceof Number) return DateUtil.fromEpoch(((Number) value).longValue(), true);
    String text = toText(value, "").trim();
    if (text.isEmpty()) return defaultValue;
    return DateUtil.parse(text);
  }

  /** The same instant as a JDBC timestamp. */
  public static java.sql.Timestamp toTimestamp(DateUtil value) {
    java.sql.Timestamp timestamp = new java.sql.Timestamp(value.getEpochSeconds() * 1000L);
    timestamp.setNanos(Integer.parseInt(value.format("n")));
    return timestamp;
  }
}
