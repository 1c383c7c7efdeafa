package FenviZo;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the CSV text of one bulk write batch (RFC 4180, CRLF line ends). The names given with the
 * first row make the header; each row's values are put under the header columns by name, so a
 * later row with other names leaves the missing columns empty and drops names the header lacks.
 * A value that holds a comma, quote, line break or outer spaces is quoted; null is written empty.
 */
public class BatchBuilder {

  private List<String> header;
  private final StringBuilder rows = new StringBuilder();

  /** Adds one row; names and values pair up by position. */
  public void addRow(List<String> names, List<?> values) {
    if (header == null) {
      header = new ArrayList<String>(names);
    }
    String[] line = new String[header.size()];
    for (int i = 0; i < names.size() && i < values.size(); i++) {
      int column = header.indexOf(names.get(i));
      if (column >= 0 && line[column] == null) {
        line[column] = values.get(i) == null ? null : String.valueOf(values.get(i));
      }
    }
    appendLine(rows, line);
  }

  /** The header line followed by the rows; "" when no row was added. */
  public String build() {
    if (header == null) {
      return "";
    }
    StringBuilder text = new StringBuilder();
    appendLine(text, header.toArray(new String[0]));
    return text.append(rows).toString();
  }

  private static void appendLine(StringBuilder text, String[] fields) {
    for (int i = 0; i < fields.length; i++) {
      if (i > 0) {
        text.append(',');
      }
      text.append(quote(fields[i]));
    }
    text.append("\r\n");
  }

  private static String quote(String value) {
    if (value == null) {
      return "";
    }
    boolean needsQuotes = value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
        || value.indexOf('\r') >= 0 || (!value.isEmpty() && (value.charAt(0) == ' ' || value.charAt(value.length() - 1) == ' '));
    return needsQuotes ? '"' + value.replace("\"", "\"\"") + '"' : value;
  }
}
