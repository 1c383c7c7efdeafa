/*
 * Plain mutable holder for a list of MarkupEvent results, an offset and text, which start as null,
 * 0 and empty.
 */
package FenviZo;

import java.util.Vector;

class ValueHolder {
  public Vector<MarkupEvent> results = null;
  public long offset = 0;
  public String text = "";
}
