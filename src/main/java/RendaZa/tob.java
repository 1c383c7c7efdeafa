package RendaZa;

import java.util.ArrayList;
import java.util.List;

/**
 * The result data of one statement: its columns and rows, or the number of rows it changed when it
 * returns no rows (columns null).
 */
public class tob {

  public final ymb[] columns;
  public final List<Object[]> rows = new ArrayList<Object[]>();
  public int updateCount = -1;

  public tob(ymb[] columns) {
    this.columns = columns;
  }
}
