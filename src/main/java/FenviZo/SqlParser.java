/*
 * Turns one SQL statement into a QueryInfo in two passes: tokenize scans the text into typed
 * tokens closed by a single END token, then recursive-descent methods walk that list with the
 * cursor pos, building criteria and expression nodes. Parameter nodes are gathered in source order
 * and handed over only when the whole statement succeeds. Errors travel as the internal ParseError
 * with the offending token's character position, and parse turns them into
 * SQLSyntaxErrorException. Each call uses a fresh instance, since the cursor, the ? counter and
 * the subquery state are mutable.
 */
package FenviZo;

import java.math.BigDecimal;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The hand-written SQL parser behind QueryStatement.parse: SELECT (columns, *, aliases, function
 * calls, FROM, WHERE, ORDER BY, LIMIT, OFFSET), INSERT/UPSERT ... VALUES or ... SELECT, UPDATE ...
 * SET or UPDATE t (cols) SELECT, DELETE (with WHERE Id IN (SELECT ...) as its source), GETDELETED
 * and EXEC[UTE]; parameters ? and @name, identifiers plain, "quoted", [bracketed] or `quoted`,
 * Table#TEMP names. There are no joins, GROUP BY or other subqueries.
 */
final class SqlParser {

  /**
   * Token kinds; tokenize appends exactly one END after the last real token, so the cursor always
   * has a token to look at.
   */
  private static final int END = 0, NAME = 1, QUOTED_NAME = 2, STRING = 3, NUMBER = 4, PARAM = 5, SYMBOL = 6;

  /** Words that end a select item or table, so they are never taken as an alias. */
  private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(
      "SELECT", "FROM", "WHERE", "ORDER", "BY", "LIMIT", "OFFSET", "AND", "OR", "NOT", "IN", "IS", "NULL",
      "LIKE", "AS", "ASC", "DESC", "VALUES", "SET", "INTO", "GROUP", "HAVING", "JOIN", "INNER", "LEFT",
      "RIGHT", "FULL", "CROSS", "ON", "UNION"));

  private static final class Token {
    final int kind;
    final String text;
    final int start;

    Token(int kind, String text, int start) {
      this.kind = kind;
      this.text = text;
      this.start = start;
    }
  }

  /** Thrown inside the parser; turned into SQLSyntaxErrorException by parse(). */
  private static final class ParseError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    ParseError(String message) {
      super(message);
    }
  }

  private final String sql;
  private final List<Token> tokens = new ArrayList<Token>();
  /**
   * Index of the next unread token; it never moves past the END token.
   */
  private int pos;
  private final List<FieldRef> parameters = new ArrayList<FieldRef>();
  /**
   * How many ? markers were read so far; each ? is named by its 1-based order, so the second ?
   * becomes the parameter "2".
   */
  private int positional;
  /**
   * True only while the WHERE of a DELETE is parsed, the one place IN (SELECT ...) is accepted.
   */
  private boolean sourceAllowed;
  /**
   * The SELECT taken from that IN (SELECT ...), or null when there is none.
   */
  private ExtendedCriteria source;

  private SqlParser(String sql) {
    this.sql = sql;
  }

  /** Parses one statement; the parameter nodes met (in order) are added to parameters. */
  static QueryInfo parse(String sql, List<FieldRef> parameters) throws SQLSyntaxErrorException {
    // Only null is rejected here; an empty or blank string tokenizes to just END and fails in
    // parseStatement, which expects a statement keyword.
    if (sql == null) throw new SQLSyntaxErrorException("The SQL statement is empty.");
    SqlParser parser = new SqlParser(sql);
    try {
      parser.tokenize();
      QueryInfo info = parser.parseStatement();
      // The collected parameters are copied only after a successful parse, so a failing statement
      // leaves the caller's list untouched.
      parameters.addAll(parser.parameters);
      return info;
    } catch (ParseError e) {
      throw new SQLSyntaxErrorException(e.getMessage());
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Tokens

  private void tokenize() {
    int i = 0;
    int n = sql.length();
    while (i < n) {
      char c = sql.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
        while (i < n && sql.charAt(i) != '\n') i++;
      } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
        // A block comment must be closed, whereas a -- comment simply ends at the next newline or
        // at the end of the text.
        int end = sql.indexOf("*/", i + 2);
        if (end < 0) throw new ParseError("Unterminated comment at position " + i + ".");
        i = end + 2;
      } else if (c == '\'') {
        i = readQuoted(i, '\'', STRING);
      } else if (c == '"') {
        i = readQuoted(i, '"', QUOTED_NAME);
      } else if (c == '`') {
        i = readQuoted(i, '`', QUOTED_NAME);
      } else if (c == '[') {
        i = readQuoted(i, ']', QUOTED_NAME);
      } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))) {
        // A number is digits with an optional fraction, or a fraction starting with '.', plus an
        // optional exponent; a sign is never part of the token and is folded in later by
        // parseValue.
        int start = i;
        while (i < n && Character.isDigit(sql.charAt(i))) i++;
        if (i < n && sql.charAt(i) == '.') {
          i++;
          while (i < n && Character.isDigit(sql.charAt(i))) i++;
        }
        if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
          // The 'e' is kept only when digits follow it, after an optional sign; otherwise i goes
          // back to mark, so 2e gives the number 2 followed by the name e.
          int mark = i++;
          if (i < n && (sql.charAt(i) == '+' || sql.charAt(i) == '-')) i++;
          if (i < n && Character.isDigit(sql.charAt(i))) {
            while (i < n && Character.isDigit(sql.charAt(i))) i++;
          } else {
            i = mark;
          }
        }
        tokens.add(new Token(NUMBER, sql.substring(start, i), start));
      } else if (c == '?') {
        tokens.add(new Token(PARAM, "?", i++));
      } else if (c == '@' && i + 1 < n && isNamePart(sql.charAt(i + 1))) {
        int start = i++;
        while (i < n && isNamePart(sql.charAt(i))) i++;
        tokens.add(new Token(PARAM, sql.substring(start, i), start));
      } else if (isNameStart(c)) {
        int start = i;
        while (i < n && isNamePart(sql.charAt(i))) i++;
        tokens.add(new Token(NAME, sql.substring(start, i), start));
      } else {
        // Two-character operators are tried first so that <= is not split into < and =; a
        // character outside the symbol set, such as a lone !, is an error.
        String two = i + 1 < n ? sql.substring(i, i + 2) : "";
        if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=")) {
          tokens.add(new Token(SYMBOL, two, i));
          i += 2;
        } else if ("=<>(),.*;+-".indexOf(c) >= 0) {
          tokens.add(new Token(SYMBOL, String.valueOf(c), i++));
        } else {
          throw new ParseError("Unexpected character '" + c + "' at position " + i + ".");
        }
      }
    }
    tokens.add(new Token(END, "", n));
  }

  /**
   * Reads from the opening quote at start to the closing character; a doubled closing character
   * stands for one, so 'it''s' gives it's and [a]]b] gives a]b. Returns the index just after the
   * closing character.
   */
  private int readQuoted(int start, char close, int kind) {
    StringBuilder text = new StringBuilder();
    int i = start + 1;
    while (true) {
      if (i >= sql.length()) throw new ParseError("Unterminated quoted text at position " + start + ".");
      char c = sql.charAt(i);
      if (c == close) {
        if (i + 1 < sql.length() && sql.charAt(i + 1) == close) {
          text.append(c);
          i += 2;
          continue;
        }
        break;
      }
      text.append(c);
      i++;
    }
    tokens.add(new Token(kind, text.toString(), start));
    return i + 1;
  }

  private static boolean isNameStart(char c) {
    return Character.isLetter(c) || c == '_' || c == '#' || c == '$';
  }

  private static boolean isNamePart(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$';
  }

  private Token peek() {
    return tokens.get(pos);
  }

  /**
   * Clamped to the last token, so looking past the end yields END instead of an index error.
   */
  private Token peek(int ahead) {
    return tokens.get(Math.min(pos + ahead, tokens.size() - 1));
  }

  private Token next() {
    Token t = tokens.get(pos);
    if (t.kind != END) pos++;
    return t;
  }

  private static boolean isKeyword(Token t, String word) {
    return t.kind == NAME && t.text.equalsIgnoreCase(word);
  }

  private boolean acceptKeyword(String word) {
    if (isKeyword(peek(), word)) {
      pos++;
      return true;
    }
    return false;
  }

  private void expectKeyword(String word) {
    if (!acceptKeyword(word)) throw error(word);
  }

  private boolean acceptSymbol(String symbol) {
    Token t = peek();
    if (t.kind == SYMBOL && t.text.equals(symbol)) {
      pos++;
      return true;
    }
    return false;
  }

  private void expectSymbol(String symbol) {
    if (!acceptSymbol(symbol)) throw error("'" + symbol + "'");
  }

  /**
   * Builds the message without throwing it; for SELECT * FROM it reads: expected a table name but
   * found the end of the statement at position 13.
   */
  private ParseError error(String expected) {
    Token t = peek();
    String found = t.kind == END ? "the end of the statement" : "'" + t.text + "'";
    return new ParseError("Malformed SQL statement: expected " + expected + " but found " + found
        + " at position " + t.start + ".");
  }

  /** An identifier: a plain name that is not a reserved word, or a quoted name. */
  private String parseName(String what) {
    Token t = peek();
    // Reserved words are refused only when unquoted, so ORDER cannot name a column but "Order" or
    // [Order] can.
    if (t.kind == QUOTED_NAME || t.kind == NAME && !RESERVED.contains(t.text.toUpperCase(Locale.ROOT))) {
      pos++;
      return t.text;
    }
    throw error(what);
  }

  /** A table or procedure name; a qualifier ("Catalog.Schema.") is dropped. */
  private String parseObjectName(String what) {
    String name = parseName(what);
    while (acceptSymbol(".")) name = parseName(what);
    return name;
  }

  // ---------------------------------------------------------------------------------------------
  // Statements

  private QueryInfo parseStatement() {
    Token t = peek();
    QueryInfo info;
    if (isKeyword(t, "SELECT")) {
      info = new QueryInfo(SqlOperation.SELECT, parseSelect());
    } else if (isKeyword(t, "INSERT")) {
      info = new QueryInfo(SqlOperation.INSERT, parseInsert("INSERT"));
    } else if (isKeyword(t, "UPSERT")) {
      info = new QueryInfo(SqlOperation.UPSERT, parseInsert("UPSERT"));
    } else if (isKeyword(t, "UPDATE")) {
      info = new QueryInfo(SqlOperation.UPDATE, parseUpdate());
    } else if (isKeyword(t, "DELETE")) {
      info = new QueryInfo(SqlOperation.DELETE, parseDelete());
    } else if (isKeyword(t, "GETDELETED")) {
      info = new QueryInfo(SqlOperation.GETDELETED, parseGetDeleted());
    } else if (isKeyword(t, "EXEC") || isKeyword(t, "EXECUTE")) {
      info = new QueryInfo(SqlOperation.EXEC, parseExec());
    } else {
      throw error("SELECT, INSERT, UPSERT, UPDATE, DELETE, GETDELETED or EXEC");
    }
    // One trailing semicolon is allowed; any token after it, such as a second statement, is an
    // error.
    acceptSymbol(";");
    if (peek().kind != END) throw error("the end of the statement");
    return info;
  }

  private ExtendedCriteria parseSelect() {
    expectKeyword("SELECT");
    ExprList<ExprNode> columns = new ExprList<ExprNode>();
    do {
      ExprNode column;
      if (acceptSymbol("*")) {
        column = new AllColumns();
      } else {
        column = parseValue();
        if (acceptKeyword("AS")) {
          column.setAlias(parseAlias());
        } else if (peek().kind == QUOTED_NAME || peek().kind == STRING
            || peek().kind == NAME && !RESERVED.contains(peek().text.toUpperCase(Locale.ROOT))) {
          // Without AS, a quoted name, a string or a non-reserved word right after the value is
          // its alias, so SELECT Name n aliases Name as n, while FROM ends the item.
          column.setAlias(parseAlias());
        }
      }
      columns.add(column);
    } while (acceptSymbol(","));
    String table = null;
    if (acceptKeyword("FROM")) {
      table = parseObjectName("a table name");
      if (acceptKeyword("AS")) {
        // The table alias is read and dropped; qualified column names keep only their last part,
        // so the alias is never looked up.
        parseName("a table alias");
      } else if (peek().kind == QUOTED_NAME || peek().kind == NAME && !RESERVED.contains(peek().text.toUpperCase(Locale.ROOT))) {
        parseName("a table alias");
      }
    }
    ExtendedCriteria select = new ExtendedCriteria(table, columns);
    parseSelectTail(select);
    return select;
  }

  private String parseAlias() {
    Token t = peek();
    if (t.kind == STRING) {
      pos++;
      return t.text;
    }
    return parseName("an alias");
  }

  /** [WHERE ...] [ORDER BY ...] [LIMIT n] [OFFSET n]. */
  private void parseSelectTail(ExtendedCriteria select) {
    // The clauses are accepted only in this order: in SELECT * FROM t LIMIT 5 ORDER BY x, ORDER is
    // left unread and parseStatement reports it as trailing text.
    if (acceptKeyword("WHERE")) select.setWhereCondition(parseCondition());
    if (acceptKeyword("ORDER")) {
      expectKeyword("BY");
      do {
        String column = parseColumnName();
        SortDirection direction = SortDirection.Asc;
        if (acceptKeyword("DESC")) {
          direction = SortDirection.Desc;
        } else {
          acceptKeyword("ASC");
        }
        select.getOrderBy().add(new SortItem(column, direction));
      } while (acceptSymbol(","));
    }
    if (acceptKeyword("LIMIT")) select.setLimit(parseConstant());
    if (acceptKeyword("OFFSET")) {
      select.setOffsetClause(parseConstant());
      if (!acceptKeyword("ROWS")) acceptKeyword("ROW");
    }
  }

  /** A column name, maybe qualified ("t.Name" gives "Name"). */
  private String parseColumnName() {
    String name = parseName("a column name");
    while (acceptSymbol(".")) name = parseName("a column name");
    return name;
  }

  /** INSERT|UPSERT INTO t (cols) VALUES (...)[, (...)] or INSERT|UPSERT INTO t (cols) SELECT ... */
  private QueryCriteria parseInsert(String verb) {
    expectKeyword(verb);
    expectKeyword("INTO");
    String table = parseObjectName("a table name");
    List<String> names = parseNameList();
    if (acceptKeyword("VALUES")) {
      List<ExprList<ExprNode>> rows = new ArrayList<ExprList<ExprNode>>();
      do {
        int at = peek().start;
        expectSymbol("(");
        ExprList<ExprNode> row = new ExprList<ExprNode>();
        do {
          FieldRef value = parseConstant();
          // The k-th value is paired with the k-th column; in INSERT INTO t (A, B) VALUES (1, 2,
          // 3) the third value finds no column and fails at once.
          if (row.size() < names.size()) row.add(new ColumnExpr(names.get(row.size()), value));
          else throw new ParseError("More values than columns in the VALUES row at position " + at + ".");
        } while (acceptSymbol(","));
        expectSymbol(")");
        // A short row fails only once its ')' is read: (A, B) VALUES (1) leaves one value for two
        // columns.
        if (row.size() != names.size()) throw new ParseError("Fewer values than columns in the VALUES row at position " + at + ".");
        rows.add(row);
      } while (acceptSymbol(","));
      // The first row doubles as the statement's column list, and setRows keeps every row, the
      // first included.
      QueryCriteria insert = new QueryCriteria(table, rows.get(0));
      insert.setRows(rows);
      return insert;
    }
    if (isKeyword(peek(), "SELECT")) {
      // Here the target columns carry no values and the nested SELECT, which may have its own
      // WHERE, ORDER BY and LIMIT, becomes the source.
      QueryCriteria insert = new QueryCriteria(table, columnsWithoutValues(names));
      insert.setSource(parseSelect());
      return insert;
    }
    throw error("VALUES or SELECT");
  }

  /** "(" name, ... ")". */
  private List<String> parseNameList() {
    expectSymbol("(");
    List<String> names = new ArrayList<String>();
    do {
      names.add(parseColumnName());
    } while (acceptSymbol(","));
    expectSymbol(")");
    return names;
  }

  private static ExprList<ExprNode> columnsWithoutValues(List<String> names) {
    ExprList<ExprNode> columns = new ExprList<ExprNode>();
    for (String name : names) columns.add(new ColumnExpr(name, null));
    return columns;
  }

  /** UPDATE t SET c = v, ... [WHERE ...] or UPDATE t (cols) SELECT ... */
  private QueryCriteria parseUpdate() {
    expectKeyword("UPDATE");
    String table = parseObjectName("a table name");
    if (acceptKeyword("SET")) {
      ExprList<ExprNode> columns = new ExprList<ExprNode>();
      do {
        String name = parseColumnName();
        expectSymbol("=");
        // SET values must be literals or parameters, so c = c + 1 fails in parseConstant.
        columns.add(new ColumnExpr(name, parseConstant()));
      } while (acceptSymbol(","));
      QueryCriteria update = new QueryCriteria(table, columns);
      if (acceptKeyword("WHERE")) update.setWhereCondition(parseCondition());
      return update;
    }
    // UPDATE t (cols) SELECT ... is recognized by the '(' after the table name; the columns carry
    // no values and the SELECT is the source.
    if (peek().kind == SYMBOL && peek().text.equals("(")) {
      QueryCriteria update = new QueryCriteria(table, columnsWithoutValues(parseNameList()));
      update.setSource(parseSelect());
      return update;
    }
    throw error("SET");
  }

  /** DELETE [FROM] t [WHERE ...]; WHERE Id IN (SELECT ...) gives the source. */
  private QueryCriteria parseDelete() {
    expectKeyword("DELETE");
    acceptKeyword("FROM");
    QueryCriteria delete = new QueryCriteria(parseObjectName("a table name"), new ExprList<ExprNode>());
    if (acceptKeyword("WHERE")) {
      // For DELETE FROM t WHERE Status = 'x' AND Id IN (SELECT Id FROM t2) the WHERE keeps only
      // Status = 'x' and the SELECT goes to source; when the subquery is the whole WHERE, the
      // condition is null.
      sourceAllowed = true;
      delete.setWhereCondition(parseCondition());
      sourceAllowed = false;
      delete.setSource(source);
    }
    return delete;
  }

  /** GETDELETED FROM t [WHERE ...] [ORDER BY ...] [LIMIT n] [OFFSET n]: a SELECT * of deleted records. */
  private ExtendedCriteria parseGetDeleted() {
    expectKeyword("GETDELETED");
    expectKeyword("FROM");
    ExprList<ExprNode> columns = new ExprList<ExprNode>();
    columns.add(new AllColumns());
    ExtendedCriteria select = new ExtendedCriteria(parseObjectName("a table name"), columns);
    parseSelectTail(select);
    return select;
  }

  /** EXEC[UTE] proc [[@]name = value, ...]. */
  private QueryCriteria parseExec() {
    next();
    String procedure = parseObjectName("a procedure name");
    ExprList<ExprNode> inputs = new ExprList<ExprNode>();
    if (peek().kind != END && !(peek().kind == SYMBOL && peek().text.equals(";"))) {
      do {
        String name;
        // An @Name input gives the name without @ and is not added to parameters; EXEC p @Id = 5
        // and EXEC p Id = 5 both give the input Id, while ? is refused as a name.
        if (peek().kind == PARAM && !peek().text.equals("?")) {
          name = next().text.substring(1);
        } else {
          name = parseName("an input name");
        }
        expectSymbol("=");
        inputs.add(new ColumnExpr(name, parseConstant()));
      } while (acceptSymbol(","));
    }
    return new QueryCriteria(procedure, inputs);
  }

  // ---------------------------------------------------------------------------------------------
  // Conditions

  private Criterion parseCondition() {
    // OR binds loosest, then AND, then NOT, with left-associative chains: a OR b AND c parses as a
    // OR (b AND c).
    Criterion c = parseAnd();
    while (acceptKeyword("OR")) c = combine(c, LogicalOperator.Or, parseAnd());
    return c;
  }

  private Criterion parseAnd() {
    Criterion c = parseNot();
    while (acceptKeyword("AND")) c = combine(c, LogicalOperator.And, parseNot());
    return c;
  }

  private Criterion parseNot() {
    // NOT is pushed inward at once by negate, so the tree keeps a NOT only around LIKE.
    if (acceptKeyword("NOT")) return negate(parseNot());
    return parsePredicate();
  }

  /** A parenthesized condition, or a comparison (whose left value may itself be parenthesized). */
  private Criterion parsePredicate() {
    // A '(' may open a grouped condition or a parenthesized value as in (Amount) > 5; the
    // condition is tried first, and when it fails, as there at ')' where an operator is expected,
    // the cursor, collected parameters, ? counter and source are rolled back before trying a
    // comparison.
    if (peek().kind == SYMBOL && peek().text.equals("(")) {
      int mark = pos;
      int paramCount = parameters.size();
      int positionalMark = positional;
      ExtendedCriteria sourceMark = source;
      try {
        pos++;
        Criterion c = parseCondition();
        expectSymbol(")");
        return c;
      } catch (ParseError e) {
        pos = mark;
        while (parameters.size() > paramCount) parameters.remove(parameters.size() - 1);
        positional = positionalMark;
        source = sourceMark;
      }
    }
    return parseComparison();
  }

  private Criterion parseComparison() {
    ExprNode left = parseValue();
    if (acceptKeyword("IS")) {
      boolean not = acceptKeyword("NOT");
      expectKeyword("NULL");
      return new SimpleCriterion(left, not ? ComparisonOperator.IS_NOT : ComparisonOperator.IS, new FieldRef(null));
    }
    // NOT here may only precede LIKE or IN; x NOT = 1 is an error.
    boolean not = acceptKeyword("NOT");
    if (acceptKeyword("LIKE")) {
      Criterion like = new SimpleCriterion(left, ComparisonOperator.LIKE, parseValue());
      return not ? new NegatedCriterion(like) : like;
    }
    if (acceptKeyword("IN")) {
      expectSymbol("(");
      // IN (SELECT ...) goes to parseSourceSelect, which returns null in place of a criterion.
      if (isKeyword(peek(), "SELECT")) return parseSourceSelect(not);
      ExprList<ExprNode> values = new ExprList<ExprNode>();
      do {
        values.add(parseValue());
      } while (acceptSymbol(","));
      expectSymbol(")");
      return new SimpleCriterion(left, not ? ComparisonOperator.NOT_IN : ComparisonOperator.IN, null, values);
    }
    if (not) throw error("LIKE or IN");
    Token t = peek();
    ComparisonOperator op = t.kind == SYMBOL ? comparison(t.text) : null;
    if (op == null) throw error("a comparison operator");
    pos++;
    ExprNode right = parseValue();
    // A literal or parameter on the left of a non-literal is moved right with the operator
    // mirrored: 5 < Amount becomes Amount > 5 and ? = Name becomes Name = ?; otherwise the order
    // is kept.
    if (left instanceof FieldRef && !(right instanceof FieldRef)) {
      return new SimpleCriterion(right, mirror(op), left);
    }
    return new SimpleCriterion(left, op, right);
  }

  /** The SELECT of "col IN (SELECT ...)" in a DELETE: kept as the statement's source. */
  private Criterion parseSourceSelect(boolean not) {
    int at = peek().start;
    // Accepted only inside a DELETE's WHERE, not after NOT, and only once per statement.
    if (!sourceAllowed || not || source != null) {
      throw new ParseError("A subquery is only supported once, as DELETE ... WHERE Id IN (SELECT ...), at position " + at + ".");
    }
    int start = pos;
    int depth = 0;
    // Scans to the ')' that closes the IN list, counting nested parentheses so a call like
    // COUNT(x) inside does not end it early; at END it stops and expectSymbol reports the missing
    // ')'.
    while (peek().kind != END && !(depth == 0 && peek().kind == SYMBOL && peek().text.equals(")"))) {
      if (peek().kind == SYMBOL && peek().text.equals("(")) depth++;
      if (peek().kind == SYMBOL && peek().text.equals(")")) depth--;
      pos++;
    }
    int end = pos;
    expectSymbol(")");
    int resume = pos;
    // The subquery is parsed on its own, so its END is where the closing parenthesis was.
    List<Token> saved = new ArrayList<Token>(tokens);
    tokens.clear();
    tokens.addAll(saved.subList(0, end));
    tokens.add(new Token(END, "", saved.get(end).start));
    pos = start;
    ExtendedCriteria select;
    try {
      // The subquery shares the parser's state, so its ? markers continue the outer numbering and
      // its parameters join the same list.
      select = parseSelect();
      if (peek().kind != END) throw error("')'");
    } finally {
      // The full token list is restored even when the subquery fails, and on success pos resumes
      // after the ')'.
      tokens.clear();
      tokens.addAll(saved);
    }
    pos = resume;
    source = select;
    // The null placeholder is dropped from an AND by combine and refused under OR or NOT by
    // combine and negate.
    return null;
  }

  private static ComparisonOperator comparison(String symbol) {
    switch (symbol) {
      case "=": return ComparisonOperator.EQUAL;
      case "<>": case "!=": return ComparisonOperator.NOT_EQUAL;
      case "<": return ComparisonOperator.SMALLER;
      case "<=": return ComparisonOperator.SMALLER_EQUAL;
      case ">": return ComparisonOperator.BIGGER;
      case ">=": return ComparisonOperator.BIGGER_EQUAL;
      default: return null;
    }
  }

  /** The operator with its sides swapped: a < b is b > a. */
  private static ComparisonOperator mirror(ComparisonOperator op) {
    switch (op) {
      case SMALLER: return ComparisonOperator.BIGGER;
      case SMALLER_EQUAL: return ComparisonOperator.BIGGER_EQUAL;
      case BIGGER: return ComparisonOperator.SMALLER;
      case BIGGER_EQUAL: return ComparisonOperator.SMALLER_EQUAL;
      default: return op;
    }
  }

  /** Joins two conditions; a null side (the DELETE source) is left out, which an OR does not allow. */
  private Criterion combine(Criterion left, LogicalOperator op, Criterion right) {
    if (left == null || right == null) {
      if (op == LogicalOperator.Or) throw new ParseError("IN (SELECT ...) cannot be joined with OR.");
      // With Id IN (SELECT ...) AND Status = 'x' only Status = 'x' is kept.
      return left == null ? right : left;
    }
    return new CompositeCriterion(left, op, right);
  }

  /** NOT moved inward: comparisons get the opposite operator, AND/OR swap; only LIKE stays wrapped. */
  private static Criterion negate(Criterion c) {
    if (c == null) throw new ParseError("NOT cannot apply to IN (SELECT ...).");
    // A wrapped NOT LIKE is unwrapped, so NOT (x NOT LIKE 'a%') becomes x LIKE 'a%'.
    if (c instanceof NegatedCriterion) return ((NegatedCriterion)c).getInner();
    if (c instanceof CompositeCriterion) {
      CompositeCriterion composite = (CompositeCriterion)c;
      // De Morgan: NOT (a AND b) becomes NOT a OR NOT b, with both sides negated recursively.
      LogicalOperator op = composite.getOperator() == LogicalOperator.And ? LogicalOperator.Or : LogicalOperator.And;
      return new CompositeCriterion(negate(composite.getLeft()), op, negate(composite.getRight()));
    }
    // Every other criterion built here is simple: IN becomes NOT IN, IS becomes IS NOT, < becomes
    // >=; only LIKE gives null and is wrapped.
    SimpleCriterion negated = ((SimpleCriterion)c).negate();
    return negated != null ? negated : new NegatedCriterion(c);
  }

  // ---------------------------------------------------------------------------------------------
  // Values

  /** A literal or parameter (VALUES, SET, EXEC inputs, LIMIT, OFFSET). */
  private FieldRef parseConstant() {
    int at = peek().start;
    ExprNode value = parseValue();
    // Only a FieldRef passes; a column or function call fails, while a parenthesized literal like
    // (5) passes because parseValue unwraps it.
    if (!(value instanceof FieldRef)) {
      throw new ParseError("Malformed SQL statement: expected a literal or a parameter at position " + at + ".");
    }
    return (FieldRef)value;
  }

  /** A literal, parameter, column, function call or parenthesized value. */
  private ExprNode parseValue() {
    Token t = peek();
    switch (t.kind) {
      case STRING:
        pos++;
        return new FieldRef(t.text);
      case NUMBER:
        pos++;
        return new FieldRef(number(t.text, false));
      case PARAM:
        pos++;
        // ? is named by its running count and @name by the text after @; each occurrence is a node
        // of its own, so @p used twice appears twice in parameters.
        String name = t.text.equals("?") ? String.valueOf(++positional) : t.text.substring(1);
        FieldRef parameter = new FieldRef(null, FieldType.NULL, name);
        parameters.add(parameter);
        return parameter;
      case QUOTED_NAME:
        // A quoted name is always a column, never a keyword or function name, and may be qualified
        // like a plain one.
        return new ColumnRef(parseColumnName());
      case SYMBOL:
        // A sign directly before a number is folded into it, so -5 is the literal -5; a sign
        // before anything else is not accepted.
        if ((t.text.equals("-") || t.text.equals("+")) && peek(1).kind == NUMBER) {
          pos++;
          return new FieldRef(number(next().text, t.text.equals("-")));
        }
        if (t.text.equals("(")) {
          pos++;
          ExprNode inner = parseValue();
          expectSymbol(")");
          return inner;
        }
        throw error("a value");
      case NAME:
        String word = t.text.toUpperCase(Locale.ROOT);
        if (word.equals("NULL")) {
          pos++;
          return new FieldRef(null);
        }
        if (word.equals("TRUE") || word.equals("FALSE")) {
          pos++;
          return new FieldRef(Boolean.valueOf(word.equals("TRUE")));
        }
        // A name followed by '(' is a call, tested before the reserved-word check, so LEFT(Name,
        // 2) still parses.
        if (peek(1).kind == SYMBOL && peek(1).text.equals("(")) return parseFunction();
        if (RESERVED.contains(word)) throw error("a value");
        String column = parseName("a column name");
        while (acceptSymbol(".")) {
          // t.* gives AllColumns; any other qualifier is dropped, so t.Name is the column Name.
          if (acceptSymbol("*")) return new AllColumns();
          column = parseName("a column name");
        }
        return new ColumnRef(column);
      default:
        throw error("a value");
    }
  }

  private ExprNode parseFunction() {
    String name = next().text;
    expectSymbol("(");
    ExprList<ExprNode> arguments = new ExprList<ExprNode>();
    // An empty list gives a call with no arguments; * is allowed as an argument, as in COUNT(*),
    // and the name is not checked here.
    if (!acceptSymbol(")")) {
      do {
        arguments.add(acceptSymbol("*") ? new AllColumns() : parseValue());
      } while (acceptSymbol(","));
      expectSymbol(")");
    }
    return new FunctionCall(name, arguments);
  }

  /** Integer (int, else long), decimal (BigDecimal) or with exponent (Double). */
  private static Object number(String text, boolean negative) {
    // The sign is added before conversion, so -2147483648 fits an int although 2147483648 alone
    // becomes a Long.
    String signed = negative ? "-" + text : text;
    // Examples: 1e3 gives Double 1000.0, 1.5 a BigDecimal, 10 an Integer, 3000000000 a Long, and
    // anything beyond the long range a BigDecimal.
    if (text.indexOf('e') >= 0 || text.indexOf('E') >= 0) return Double.valueOf(signed);
    if (text.indexOf('.') >= 0) return new BigDecimal(signed);
    BigDecimal value = new BigDecimal(signed);
    if (value.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0 && value.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
      return Integer.valueOf(value.intValue());
    }
    if (value.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0 && value.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
      return Long.valueOf(value.longValue());
    }
    return value;
  }
}
