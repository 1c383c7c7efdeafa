package FenviZo;

/**
 * A parsed SQL statement. Option bit 4 marks a statement that reads or writes CRM data.
 */
public class QueryStatement {

  private int options;

  public int getOptions() {
    return options;
  }
}
