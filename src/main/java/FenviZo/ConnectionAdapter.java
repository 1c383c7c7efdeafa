/*
 * Forwards a connection's operations to one ComponentBase that it holds for its lifetime. Table
 * and column listings build the same catalog options and differ only in which of the component's
 * schema filters they pass. A prepared query stores the executable statement built by the
 * component's f(), together with its result column metadata and bindings, and executeStatement
 * later runs that stored statement. Direct queries and updates instead build a statement with a
 * new DefaultSerializer on each call. Routine calls fill missing parameter details from the
 * routine's metadata before running.
 */
package FenviZo;

import java.util.ArrayList;
import java.util.List;

class ConnectionAdapter extends ConnectionBase {
  private ComponentBase component;

  public ConnectionAdapter(ComponentBase component, String driver, String connectionString) {
    super(driver, connectionString);
    this.component = component;
  }

  @Override
  public void connect() throws Exception {
    // m() runs only while l() is false, so calling connect again does not repeat it.
    if(!component.l())
      component.m();
  }

  @Override
  public void disconnect() throws Exception {
    component.n();
  }

  @Override
  public ModuleMeta[] getTables(String catalog, String schema, String table)
      throws Exception {
    CatalogOptions catalogoptions = new CatalogOptions();
    catalogoptions.a = component.a(ConnectionProperty.ExpandCatalogSchemas, true);
    catalogoptions.c = true;
    SchemaFilter schemafilter = component.J();
    return component.a(catalog, schema, table, schemafilter.a(), catalogoptions);
  }

  @Override
  public ModuleMeta[] getTableColumns(String catalog, String schema, String table)
                                             throws Exception {
     CatalogOptions catalogoptions = new CatalogOptions();
     catalogoptions.a = component.a(ConnectionProperty.ExpandCatalogSchemas, true);
     catalogoptions.c = true;
     SchemaFilter schemafilter = component.J();
     return component.a(catalog, schema, table, schemafilter.b(), catalogoptions);
  }


  @Override
  public FieldMeta[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
    return component.c(catalog, schema, table);
  }

  @Override
  public ForeignKeyMeta[] getForeignKeys(String catalog, String schema, String table) throws Exception {
    return component.h(catalog, schema, table);
  }

  @Override
  public PrimaryKeyMeta[] getSchemas(String catalog, String schema)
      throws Exception {
    return component.e(catalog, schema, null, false).a();
  }

  @Override
  public ParsedQuery prepareStatement(SqlStatement sqlstatement) throws Exception {
    ExecutableStatement executablestatement = component.f().a(component, sqlstatement);
    ParsedQuery parsedquery = new ParsedQuery(sqlstatement.d() == SqlOperation.SELECT);
    parsedquery.a(executablestatement);
    parsedquery.a(readParameters(executablestatement));
    parsedquery.a(collectBindings(executablestatement));
    return parsedquery;
  }

  @Override
  public RowCursor executeStatement(ParsedQuery parsedquery,
      ParamList paramlist) throws Exception {
    // The cast holds for queries built by prepareStatement, which stored an ExecutableStatement
    // through a().
    ExecutableStatement executablestatement = (ExecutableStatement)parsedquery
        .a();
    return executablestatement.a(paramlist);
  }

  @Override
  public RowCursor executeQuery(SqlStatement sqlstatement,
      ParamList paramlist, int i) throws Exception {
    ExecutableStatement executablestatement = (new DefaultSerializer())
        .a(component, sqlstatement);
    return executablestatement.a(paramlist);
  }

  @Override
  public int executeUpdate(SqlStatement sqlstatement,
      ParamList paramlist) throws Exception {
    ExecutableStatement executablestatement = (new DefaultSerializer())
        .a(component, sqlstatement);
    RowCursor rowcursor = executablestatement.a(paramlist);
    try {
      // j() runs in the finally block, so the cursor is released even when m() throws.
      return rowcursor.m();
    } finally {
      rowcursor.j();
    }
  }

  @Override
  public SqlStatement rewriteQuery(SqlStatement sqlstatement, ParamList paramlist) throws Exception {
      // The statement comes back unchanged and the parameters are not consulted.
      return sqlstatement;
  }

  @Override
  public RowCursor executeCall(String routinename, ParamList paramlist) throws Exception {
    // Create execution object
    ExecutableStatement executablestatement = component.f().a(component, 4, routinename);
    // The metadata list is fetched at most once per call, and only if some parameter lacks info.
    // Example: with three parameters where only the second has a() null, it is fetched once and
    // that parameter takes f(1).
    FieldInfoList fieldinfolist = null;
    // Fill in missing parameter info from the routine's metadata
    if ((paramlist != null) && (paramlist.size() > 0)) {
      for (int k = 0; k < paramlist.size(); k++) {
        BindParameter p = paramlist.get(k);
        if (p.a() == null) {
          if (fieldinfolist == null) {
            fieldinfolist = component.m(null, null, routinename);
          }
          p.a(fieldinfolist.f(k));
        }
      }
    }
    // Execute
    return executablestatement.a(paramlist);
  }

  // Retrieves prepared statement metadata
  private static ResultColumn[] readParameters(ExecutableStatement estatement) throws Exception {
    RowCursor cursor = null;
    try
    {
      // c(2) is set before b() runs and reset to 0 in finally, so the statement goes back to that
      // setting even if execution or metadata reading fails.
      estatement.c(2);
      // Execute query
      cursor = estatement.b();
      // Get meta data
      return ResultColumnFactory.a(cursor.k());
    }
    finally
    {
      estatement.c(0);
      // Cleanup
      if (cursor != null)
        cursor.j();
    }
  }

  private static BindParameter[] collectBindings(ExecutableStatement estatement) throws Exception {
    // A null h().b() yields an empty array instead of iterating.
    if (estatement.h().b() == null)
      return new BindParameter[0];
    List<BindParameter> arrayList = new ArrayList<BindParameter>();
    for (Object o : estatement.h().b().D()) {
      FieldRef fr = (FieldRef) o;
      // Only references whose d() is true become bindings, each built from e() and a null second
      // argument.
      if (fr.d())
        arrayList.add(new BindParameter(fr.e(), null));
    }
    return arrayList.toArray(new BindParameter[0]);
  }
}
