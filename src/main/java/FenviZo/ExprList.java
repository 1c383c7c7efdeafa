package FenviZo;

import java.util.ArrayList;

/**
 * A list of query-model nodes: select columns, written columns, function arguments, IN values or
 * ORDER BY items.
 */
public class ExprList<T> extends ArrayList<T> {

  private static final long serialVersionUID = 1L;
}
