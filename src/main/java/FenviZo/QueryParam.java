package FenviZo;

/**
 * One name=value parameter of a CRM request URL or request body.
 */
public class QueryParam {

  public String name;
  public String value;

  public QueryParam(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
