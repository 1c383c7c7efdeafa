/*
 * Checks that parsing SQL text, binding parameters and building produces the QueryInfo model the
 * handlers read. That model holds the operation, table, columns, aliases, functions, limit,
 * offset, ordering and a rewritten WHERE tree. Further tests cover INSERT, UPSERT and DELETE
 * sources, EXEC inputs, SELECT without FROM, and syntax rejected at parse time.
 */
package FenviZo;

import static org.junit.jupiter.api.Assertions.*;

import RendaZa.StatementParameter;
import java.sql.SQLSyntaxErrorException;
import java.sql.Types;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * The SQL parser and the query model the handlers read.
 */
class QueryStatementTest {

  private static QueryStatement parse(String sql, StatementParameter... values) throws Exception {
    return QueryStatement.parse(sql).setParameters(Arrays.asList(values)).build();
  }

  @Test
  void selectModel() throws Exception {
    QueryStatement st = parse("SELECT Name n, COUNT(*) FROM Leads WHERE NOT (Age < 21 AND City = ?) AND Email NOT LIKE '%x%'"
        + " AND Id IN (1, '2') AND Phone IS NULL ORDER BY Name DESC LIMIT 50 OFFSET 10", new StatementParameter("1", "Rome", Types.VARCHAR));
    assertEquals(4, st.getOptions());
    assertEquals("false", st.getProperties().getValues().get("isSelectAllQuery"));
    QueryInfo info = st.getQueryInfo();
    assertEquals(SqlOperation.SELECT, info.getOperation());
    assertFalse(info.isEmpty());
    ExtendedCriteria select = (ExtendedCriteria)info.getStatement();
    assertEquals("Leads", select.getTableName());
    assertEquals("n", select.getColumns().get(0).getAlias());
    assertTrue(select.getColumns().get(1) instanceof FunctionCall);
    assertEquals("COUNT", select.getColumns().get(1).getName());
    assertTrue(((FunctionCall)select.getColumns().get(1)).getArguments().get(0) instanceof AllColumns);
    assertEquals(50, select.getLimit().getExpression().evaluateInt(0));
    assertEquals(10, select.getOffsetValue());
    assertEquals(SortDirection.Desc, select.getOrderBy().get(0).getDirection());
    // The NOT over the AND is pushed inward by De Morgan's law, flipping < to >= and = to <>; NOT
    // LIKE becomes NOT (LIKE), the ? becomes 'Rome', names are bracketed and the ANDs nest to the
    // left.
    assertEquals("(((([Age] >= 21 OR [City] <> 'Rome') AND NOT ([Email] LIKE '%x%')) AND [Id] IN (1, '2')) AND [Phone] IS NULL)",
        select.getWhereCondition().toString());
    String text = select.getQueryText();
    // Reparsing the generated text must give the same text back.
    assertEquals(text, ((ExtendedCriteria)parse(text).getQueryInfo().getStatement()).getQueryText());
  }

  @Test
  void writesAndProcedures() throws Exception {
    QueryCriteria insert = parse("INSERT INTO Leads (Last_Name, Age, Note) VALUES (@ln, -3, NULL)", new StatementParameter("ln", "Smith", Types.VARCHAR))
        .getQueryInfo().getStatement();
    assertEquals("Smith", insert.getColumns().get(0).getExpression().evaluate().toText(""));
    // The literal -3 is typed integer, and the NULL literal is flagged as a null value rather than
    // an expression.
    assertEquals("integer", ((FieldRef)insert.getColumns().get(1).getExpression()).getType().toText(null, java.util.Locale.US));
    assertTrue(insert.getColumns().get(2).isNullValue());

    QueryCriteria copy = parse("UPSERT INTO Leads (Email) SELECT Email FROM Leads#TEMP").getQueryInfo().getStatement();
    // A SELECT source is kept as a nested statement whose text is regenerated with bracketed
    // names.
    assertEquals("SELECT [Email] FROM [Leads#TEMP]", copy.getSource().getQueryText());

    QueryCriteria delete = parse("DELETE FROM Leads WHERE Id IN (SELECT Id FROM Leads#TEMP)").getQueryInfo().getStatement();
    // The IN subquery becomes the statement's source, leaving no WHERE condition.
    assertNull(delete.getWhereCondition());
    assertEquals("Leads#TEMP", delete.getSource().getTableName());

    // Both @LeadId and the bare name overwrite are read as procedure inputs; the ? bound to TRUE
    // reads back as the text true.
    QueryStatement exec = parse("EXEC ConvertLead @LeadId = '1', overwrite = ?", new StatementParameter("1", Boolean.TRUE, Types.BOOLEAN));
    assertEquals(4, exec.getOptions());
    // An EXEC reports empty query info and carries the procedure name where a table name would be.
    assertTrue(exec.getQueryInfo().isEmpty());
    assertEquals("ConvertLead", exec.getQueryInfo().getStatement().getTableName());
    assertEquals("true", exec.getQueryInfo().getStatement().getColumns().get(1).evaluate().toText(""));
  }

  @Test
  void selectWithoutFromAndErrors() throws Exception {
    assertEquals(0, parse("SELECT PI(), 'a' AS x").getOptions());
    // A JOIN, and an IN subquery inside a SELECT's WHERE, are rejected at parse time, though
    // DELETE accepts the subquery form.
    assertThrows(SQLSyntaxErrorException.class, () -> QueryStatement.parse("SELECT * FROM Leads JOIN X ON a = b"));
    assertThrows(SQLSyntaxErrorException.class, () -> QueryStatement.parse("SELECT * FROM Leads WHERE Id IN (SELECT Id FROM X)"));
  }
}
