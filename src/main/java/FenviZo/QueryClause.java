/*
 * Names the parts of a query; ClauseRewriter picks GROUPBY, ORDERBY or HAVING from it.
 */
package FenviZo;

public enum QueryClause {
    NONE,
    COLUMNS,
    TABLE,
    CRITERIA,
    GROUPBY,
    WITH,
    HAVING,
    ORDERBY,
    NESTED_QUERY,
    OFFSET,
    LIMIT,
    VALUES,
}
