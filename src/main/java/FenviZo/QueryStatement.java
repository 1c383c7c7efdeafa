package FenviZo;

import RendaZa.StatementParameter;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed SQL statement. Option bit 4 marks a statement that reads or writes CRM data.
 */
public class QueryStatement {

  private int options;
  private final ParamMap properties = new ParamMap();
  private QueryInfo queryInfo;

  /** Parses sql; bind parameter values on the builder, then build(). */
  public static Builder parse(String sql) throws SQLSyntaxErrorException {
    List<FieldRef> parameters = new ArrayList<FieldRef>();
    QueryInfo info = SqlParser.parse(sql, parameters);
    return new Builder(info, parameters);
  }

  /** Bit 4 for SELECT with FROM, INSERT, UPDATE, DELETE, UPSERT, GETDELETED and EXEC; 0 for SELECT without FROM. */
  public int getOptions() {
    return options;
  }

  /** The statement's properties: "isSelectAllQuery" is "true" for SELECT * (and GETDELETED), else "false". */
  public ParamMap getProperties() {
    return properties;
  }

  /** The operation and model the handlers read (the context's "query"). */
  public QueryInfo getQueryInfo() {
    return queryInfo;
  }

  /**
   * A parsed statement waiting for its parameter values. Parameters left unbound keep a null value.
   */
  public static class Builder {

    private final QueryInfo info;
    private final List<FieldRef> parameters;

    Builder(QueryInfo info, List<FieldRef> parameters) {
      this.info = info;
      this.parameters = parameters;
    }

    /**
     * Binds values by name: "1", "2", ... for the ? markers in order, the name (with or without
     * '@') for @name parameters, matched without regard to case.
     */
    public Builder setParameters(List<StatementParameter> values) {
      for (FieldRef parameter : parameters) {
        StatementParameter bound = null;
        for (StatementParameter value : values == null ? new ArrayList<StatementParameter>() : values) {
          String name = value.name == null ? "" : value.name.startsWith("@") ? value.name.substring(1) : value.name;
          if (name.equalsIgnoreCase(parameter.getParameterName())) bound = value;
        }
        parameter.bind(bound == null ? null : bound.value);
      }
      return this;
    }

    public QueryStatement build() {
      QueryStatement statement = new QueryStatement();
      statement.queryInfo = info;
      QueryCriteria model = info.getStatement();
      boolean selectAll = false;
      if (model instanceof ExtendedCriteria) {
        for (ExprNode column : model.getColumns()) {
          if (column instanceof AllColumns) selectAll = true;
        }
      }
      statement.properties.put("isSelectAllQuery", selectAll ? "true" : "false");
      boolean readsCrm = info.getOperation() != SqlOperation.SELECT || model.getTableName() != null;
      statement.options = readsCrm ? 4 : 0;
      return statement;
    }
  }
}
