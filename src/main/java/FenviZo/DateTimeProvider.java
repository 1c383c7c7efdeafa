package FenviZo;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * The clock the date functions read.
 */
public class DateTimeProvider {
  private static final DateTimeProvider INSTANCE = new DateTimeProvider();

  public static DateTimeProvider getInstance() {
    return INSTANCE;
  }

  /** The current UTC date and time, as a timestamp without zone (SQL SYSUTCDATETIME). */
  public java.sql.Timestamp nowUtc() {
    return java.sql.Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC));
  }
}
