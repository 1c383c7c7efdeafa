package RendaZa;

import java.util.ArrayList;
import java.util.List;

/**
 * The result data of one statement: its columns and rows, or the number of rows it changed when it
 * returns no rows (columns null).
 */
public class ResultData {

  public final ResultColumn[] columns;
  public final List<Object[]> rows = new ArrayList<Object[]>();
  public int updateCount = -1;

  public ResultData(ResultColumn[] columns) {
    this.columns = columns;
  }
}
