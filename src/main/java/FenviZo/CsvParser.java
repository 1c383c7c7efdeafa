package FenviZo;

/**
 * Reads CSV text (RFC 4180: comma separated, fields in double quotes may hold commas, quotes
 * written twice and line breaks) and hands each field and record end to a CsvFieldSink.
 */
public class CsvParser {

  private final CsvFieldSink sink;

  public CsvParser(CsvFieldSink sink) {
    this.sink = sink;
  }

  public void parse(String text) throws Exception {
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    boolean pending = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (quoted) {
        if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
          field.append('"');
          i++;
        } else if (c == '"') {
          quoted = false;
        } else {
          field.append(c);
        }
      } else if (c == '"') {
        quoted = true;
        pending = true;
      } else if (c == ',') {
        sink.addField(field.toString());
        field.setLength(0);
        pending = true;
      } else if (c == '\n' || c == '\r') {
        if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
        sink.addField(field.toString());
        sink.endRecord();
        field.setLength(0);
        pending = false;
      } else {
        field.append(c);
        pending = true;
      }
    }
    if (pending || field.length() > 0) {
      sink.addField(field.toString());
      sink.endRecord();
    }
  }
}
