package FenviZo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import org.junit.jupiter.api.Test;

/** The SQL functions, called by name through SqlFunction.evaluate as the engine calls them. */
class SqlFunctionTest {

  private static Object call(String name, Object... args) throws ApiException {
    return SqlFunction.evaluate(name, args);
  }

  @Test
  void mathAndTextFunctions() throws Exception {
    assertEquals(Math.PI, call("PI"));
    assertEquals(4.0, call("sqrt", 16));
    assertEquals(0.0, call("SIN", 0));
    assertEquals(1.0, (Double) call("SIN", Math.PI / 2), 1e-12);
    assertEquals("Smi", call("SUBSTRING", "Smith", 1, 3));
    assertEquals("ith", call("SUBSTRING", "Smith", "3"));
    assertEquals("ab", call("TRIM", "BOTH", "  ab "));
    assertEquals("axy", call("TRIM", "LEADING", "xy", "xyaxy"));
    assertEquals(" ab", call("TRIM", "trailing", " ab  "));
    assertEquals("R163", call("SOUNDEX", "Robert"));
    assertEquals("B110", call("SOUNDEX", "Bobby"));
  }

  @Test
  void dateAndComparisonFunctions() throws Exception {
    assertEquals("May", call("MONTHNAME", Timestamp.valueOf("2024-05-01 10:30:00")));
    assertEquals("December", call("MONTHNAME", "2024-12-25"));
    assertEquals(Timestamp.valueOf("2024-05-01 10:30:00"), call("STRTODATE", "2024-05-01 10:30", "yyyy-MM-dd HH:mm"));
    assertNull(call("STRTODATE", "not a date", "yyyy-MM-dd"));
    Timestamp now = (Timestamp) call("SYSUTCDATETIME");
    assertTrue(Duration.between(now.toLocalDateTime(), LocalDateTime.now(ZoneOffset.UTC)).abs().getSeconds() < 5);

    assertEquals(1, call("STARTSWITH", "Hello", "he"));
    assertEquals(0, call("STARTSWITH", "Hello", "lo"));
    EvaluationContext caseSensitive = new EvaluationContext(true);
    assertEquals(0, SqlFunction.evaluate("STARTSWITH", new Object[] { "Hello", "he" }, caseSensitive));
    assertEquals(1, SqlFunction.evaluate("STARTSWITH", new Object[] { "Hello", "He" }, caseSensitive));

    assertEquals(0, call("STRING_COMPARE", "abc", "ABC"));
    assertEquals(1, call("STRING_COMPARE", "abc", "ABC", "true"));
    assertEquals(-1, call("STRING_COMPARE", "a", "b"));
  }

  @Test
  void textEncodeAndDecodeRoundTrip() throws Exception {
    byte[] utf8 = (byte[]) call("TEXT_ENCODE", "h\u00e9llo", "UTF-8");
    assertArrayEquals("h\u00e9llo".getBytes(StandardCharsets.UTF_8), utf8);
    assertEquals("h\u00e9llo", call("TEXT_DECODE", utf8, "UTF-8"));
    byte[] latin1 = (byte[]) call("TEXT_ENCODE", "h\u00e9llo", "ISO-8859-1");
    assertEquals(5, latin1.length);
    assertEquals("h\u00e9llo", call("TEXT_DECODE", latin1, "ISO-8859-1"));
    assertThrows(ApiException.class, () -> call("TEXT_DECODE", "text", "UTF-8"));
  }

  @Test
  void argumentCountsAndNulls() throws Exception {
    ApiException error = assertThrows(ApiException.class, () -> call("SQRT"));
    assertTrue(error.getMessage().contains("SQRT"), error.getMessage());
    assertThrows(ApiException.class, () -> call("PI", 1));
    assertThrows(ApiException.class, () -> call("MONTHNAME"));
    assertThrows(ApiException.class, () -> call("SUBSTRING", "Smith", 1, 2, 3));
    assertThrows(ApiException.class, () -> call("NO_SUCH_FUNCTION"));
    assertThrows(ApiException.class, () -> call("TRIM", "MIDDLE", "x"));
    assertThrows(ApiException.class, () -> call("SUBSTRING", "Smith", 1, -1));

    assertNull(call("SQRT", (Object) null));
    assertNull(call("SIN", (Object) null));
    assertNull(call("SUBSTRING", null, 1));
    assertNull(call("SOUNDEX", (Object) null));
    assertNull(call("MONTHNAME", (Object) null));
    assertNull(call("STARTSWITH", null, "a"));
    assertEquals(1, call("STRING_COMPARE", null, "a"));
    assertArrayEquals(new byte[0], (byte[]) call("TEXT_ENCODE", null, "UTF-8"));
    assertEquals(0, call("TEXT_DECODE", null, "UTF-8"));
  }
}
