package FenviZo;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

/**
 * A point in time with its zone offset, read from and written as text. Patterns are those of
 * java.time, except that z, zz, zzz and zzzz write the offset as +hh:mm (for example
 * "yyyy-MM-dd'T'HH:mm:sszzz" gives 2024-05-01T10:30:00+05:30), the form the CRM takes.
 */
public class DateUtil {
  private static final DateTimeFormatter LOCAL = new DateTimeFormatterBuilder().parseCaseInsensitive()
      .append(DateTimeFormatter.ISO_LOCAL_DATE).optionalStart().appendLiteral('T').optionalEnd()
      .optionalStart().appendLiteral(' ').optionalEnd().append(DateTimeFormatter.ISO_LOCAL_TIME).toFormatter();

  private final ZonedDateTime value;

  /** Now, in the JVM's zone. */
  public DateUtil() {
    this(ZonedDateTime.now());
  }

  private DateUtil(ZonedDateTime value) {
    this.value = value;
  }

  /** Reads a date or date-time; a text without an offset is in the JVM's zone. */
  public static DateUtil parse(String text) throws ApiException {
    return parse(text, false, true);
  }

  /**
   * Reads "yyyy-MM-dd", "yyyy-MM-dd HH:mm[:ss[.fff]]" or the same with 'T', with an optional
   * offset or Z. A text without an offset is in UTC when utc is true, else in the JVM's zone;
   * a date alone is refused unless dateOnly is true.
   */
  public static DateUtil parse(String text, boolean utc, boolean dateOnly) throws ApiException {
    String s = text == null ? "" : text.trim();
    ZoneId zone = utc ? ZoneOffset.UTC : ZoneId.systemDefault();
    try {
      return new DateUtil(OffsetDateTime.parse(s.replace(' ', 'T')).toZonedDateTime());
    } catch (DateTimeParseException e) {
      // Not a text with an offset; the forms without one follow.
    }
    try {
      return new DateUtil(LocalDateTime.parse(s, LOCAL).atZone(zone));
    } catch (DateTimeParseException e) {
      // Not a date-time.
    }
    try {
      if (dateOnly) return new DateUtil(LocalDate.parse(s).atStartOfDay(zone));
    } catch (DateTimeParseException e) {
      // Not a date either.
    }
    throw new ApiException(null, ErrorCategory.SQL, "Invalid date value: '" + text + "'.", null);
  }

  /** Reads text in a java.time pattern; fields the pattern lacks take their least value. */
  public static DateUtil parse(String text, String pattern) throws ApiException {
    try {
      TemporalAccessor t = DateTimeFormatter.ofPattern(pattern).parse(text);
      LocalDate date = LocalDate.of(field(t, ChronoField.YEAR, 1970), field(t, ChronoField.MONTH_OF_YEAR, 1),
          field(t, ChronoField.DAY_OF_MONTH, 1));
      LocalTime time = LocalTime.of(field(t, ChronoField.HOUR_OF_DAY, 0), field(t, ChronoField.MINUTE_OF_HOUR, 0),
          field(t, ChronoField.SECOND_OF_MINUTE, 0), field(t, ChronoField.NANO_OF_SECOND, 0));
      ZoneId zone = t.isSupported(ChronoField.OFFSET_SECONDS) ? ZoneOffset.ofTotalSeconds(t.get(ChronoField.OFFSET_SECONDS))
          : ZoneId.systemDefault();
      return new DateUtil(ZonedDateTime.of(date, time, zone));
    } catch (RuntimeException e) {
      throw new ApiException(null, ErrorCategory.SQL, "The date '" + text + "' does not match the format '" + pattern + "'.", e);
    }
  }

  /** The time of an epoch count, in milliseconds when millis is true, else in seconds. */
  public static DateUtil fromEpoch(long epoch, boolean millis) {
    Instant instant = millis ? Instant.ofEpochMilli(epoch) : Instant.ofEpochSecond(epoch);
    return new DateUtil(instant.atZone(ZoneId.systemDefault()));
  }

  public long getEpochSeconds() {
    return value.toEpochSecond();
  }

  /** The month, 1 to 12. */
  public int getMonth() {
    return value.getMonthValue();
  }

  /** Writes the time in its own offset. */
  public String format(String pattern) {
    return format(pattern, false);
  }

  /** Writes the time, in UTC when utc is true, else in its own offset. */
  public String format(String pattern, boolean utc) {
    ZonedDateTime time = utc ? value.withZoneSameInstant(ZoneOffset.UTC) : value;
    return DateTimeFormatter.ofPattern(pattern.replaceAll("z{1,4}", "xxx")).format(time);
  }

  private static int field(TemporalAccessor t, ChronoField field, int defaultValue) {
    return t.isSupported(field) ? t.get(field) : defaultValue;
  }
}
