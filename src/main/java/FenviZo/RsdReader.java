/*
 * Loads a schema resource through this class's resource lookup as UTF-8 text, failing with
 * IOException when it is missing, then scans it with two regular expressions: each attr element
 * becomes one record of its name="value" pairs.
 */
package FenviZo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the table schema resources of this package: one attr element per column, whose XML
 * attributes (info:name, info:type, info:datatype, other:apiname ...) become the keys of the
 * column's record.
 */
public class RsdReader {

  /**
   * The lazy group stops at the first '>', and an optional '/' before it is left out of the
   * attribute text.
   */
  private static final Pattern ELEMENT = Pattern.compile("<attr\\s([^>]*?)/?>");
  private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:]+)=\"([^\"]*)\"");

  public RsdReader(ComponentBase connection, Object options) {
  }

  public String readResource(String name) throws IOException {
    try (InputStream in = RsdReader.class.getResourceAsStream(name)) {
      if (in == null) throw new IOException("The resource " + name + " was not found.");
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public JsonRecord[] readColumns(String text) {
    List<JsonRecord> columns = new ArrayList<JsonRecord>();
    Matcher element = ELEMENT.matcher(text);
    while (element.find()) {
      JsonRecord column = new JsonRecord();
      // &amp; is decoded last, so &amp;lt; becomes the text &lt; rather than <.
      Matcher attribute = ATTRIBUTE.matcher(element.group(1));
      while (attribute.find()) column.set(attribute.group(1), attribute.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
      columns.add(column);
    }
    return columns.toArray(new JsonRecord[0]);
  }
}
