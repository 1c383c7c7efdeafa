package FenviZo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Locale;

/**
 * The type of a literal or bound parameter value (FieldRef).
 */
public enum FieldType {
  NULL, STRING, INTEGER, LONG, DECIMAL, DOUBLE, BOOLEAN, DATE, TIME, TIMESTAMP, BINARY;

  /**
   * The value as SQL-neutral text: plain numbers, true/false, yyyy-MM-dd[ HH:mm:ss[.f]], Base64 for
   * bytes. With a null value it gives the type's name in lower case, e.g. "string". The locale is
   * not used for numbers, which are always written with a '.' decimal point.
   */
  public String toText(Object value, Locale locale) {
    if (value == null) return name().toLowerCase(Locale.ROOT);
    if (value instanceof BigDecimal) return ((BigDecimal)value).toPlainString();
    if (value instanceof Double || value instanceof Float) {
      double d = ((Number)value).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d)) return String.valueOf(d);
      return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    }
    if (value instanceof byte[]) return Base64.getEncoder().encodeToString((byte[])value);
    if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)) {
      String text = new Timestamp(((java.util.Date)value).getTime()).toString();
      return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }
    return value.toString();
  }

  /** The type of a Java value. */
  static FieldType of(Object value) {
    if (value == null) return NULL;
    if (value instanceof Boolean) return BOOLEAN;
    if (value instanceof Integer || value instanceof Short || value instanceof Byte) return INTEGER;
    if (value instanceof Long || value instanceof java.math.BigInteger) return LONG;
    if (value instanceof BigDecimal) return DECIMAL;
    if (value instanceof Number) return DOUBLE;
    if (value instanceof java.sql.Date) return DATE;
    if (value instanceof java.sql.Time) return TIME;
    if (value instanceof java.util.Date) return TIMESTAMP;
    if (value instanceof byte[]) return BINARY;
    return STRING;
  }
}
