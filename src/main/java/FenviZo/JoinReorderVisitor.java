/*
 * Reorders the joins of a query's FROM list. Pair nodes are split and visited side by side. For a
 * single query made only of inner or natural joins, the tables are copied with their join links
 * cleared. Column-equality conditions from WHERE are split off and attached to the ON clause of
 * the first join that connects their two tables. Conditions that find no join go back into WHERE,
 * ANDed after the other WHERE criteria. Any other join type or a nested table leaves the query
 * unchanged.
 */
package FenviZo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites a FROM list of inner or natural joins into a chain of joins of the same types whose ON
 * conditions also take matching column conditions from WHERE.
 */
public class JoinReorderVisitor extends TreeVisitor
{
    public JoinReorderVisitor(TreeVisitor parent, List<Exception> errorList)
    {
        super(parent, errorList);
    }
    @Override
    public void visit(QueryCriteria queryCriteria, VisitScope scope, VisitOptions options) throws Exception
    {
        // A pair node carries no FROM list of its own, so only its two sides are rewritten.
        if(queryCriteria instanceof PairNode)
        {
            visit(((PairNode) queryCriteria).getLeft(), scope, options);
            visit(((PairNode) queryCriteria).getRight(), scope, options);
            return;
        }
        ExtendedCriteria eq = (ExtendedCriteria) queryCriteria;
        if(eq.getFromTable() == null)
        {
            return;
        }
        TableVisitor v = new TableVisitor(this, errors, scope, options);
        v.visitTables(eq);
        boolean valid = true;
        ExprList<JoinClause> listJoin = eq.getJoins();
        ExprList<TableReference> innerJoinTableList = new ExprList<TableReference>();
        TableReference rootTable = eq.getFromTable();
        // The root table is copied without its join and parent links, so it can start a new join
        // chain; the same copy is made for each joined table below.
        innerJoinTableList.add(TableReference.builder(rootTable.getCatalog(), rootTable.getSchema(), rootTable.getName()).alias(rootTable.getAlias()).join((JoinClause) null).parent((TableReference) null).subquery(rootTable.getSubquery()).columnAliases(rootTable.getColumnAliases()).hints(rootTable.getHints()).parameters(rootTable.getParameters()).build());
        ExprList<Criterion> innerJoinCriteriaList = new ExprList<Criterion>();
        // A natural join stays natural, so the equality of its common columns is kept.
        List<JoinType> joinTypeList = new ArrayList<JoinType>();
        for(JoinClause join : listJoin)
        {
            if(join.getJoinType() == JoinType.INNER || join.getJoinType() == JoinType.NATURAL)
            {
                // A nested table or any join other than INNER or NATURAL stops the rewrite before
                // anything is changed.
                if(join.getTable().isNested())
                {
                    valid = false;
                    break;
                }
                TableReference table = join.getTable();
                innerJoinTableList.add(TableReference.builder(table.getCatalog(), table.getSchema(), table.getName()).alias(table.getAlias()).join((JoinClause) null).parent((TableReference) null).subquery(table.getSubquery()).columnAliases(table.getColumnAliases()).hints(table.getHints()).parameters(table.getParameters()).build());
                innerJoinCriteriaList.add(join.getCondition());
                joinTypeList.add(join.getJoinType());
            }
            else
            {
                valid = false;
                break;
            }
        }
        if(!valid)
        {
            return;
        }
        ExprList<SimpleCriterion> joinConditionList = new ExprList<SimpleCriterion>();
        ExprList<Criterion> otherCriteriaList = new ExprList<Criterion>();
        // Splits WHERE into simple column conditions, which can move into ON clauses, and all
        // other criteria, which stay in WHERE.
        NodeRewriter.splitConditions(queryCriteria.getWhere(), joinConditionList, otherCriteriaList);
        // With a single table or no movable condition there is nothing to reorder, so the query is
        // left as it was.
        if(innerJoinTableList.size() < 2 || joinConditionList.size() == 0)
        {
            return;
        }
        TableReference newJoinTable = innerJoinTableList.get(0);
        // Example: FROM a JOIN b ON x JOIN c ON y WHERE a.id = c.aid, if splitConditions puts a.id
        // = c.aid in the join list. Step 0 finds nothing between a and b and keeps ON x. Step 1
        // searches a then b against c, finds a.id = c.aid, removes it and gives the c join ON y
        // combined with it.
        for(int joinIndex = 0;joinIndex < innerJoinTableList.size() - 1;joinIndex++)
        {
            Criterion condition = innerJoinCriteriaList.get(joinIndex);
            SimpleCriterion mappingCondition = findCondition(joinConditionList, 0, joinIndex, joinIndex + 1, innerJoinTableList);
            condition = (Criterion) NodeRewriter.combine(condition, mappingCondition);
            newJoinTable = NodeRewriter.join(newJoinTable, innerJoinTableList.get(joinIndex + 1), joinTypeList.get(joinIndex), false, false, condition);
        }
        Criterion newWhereCriteria = null;
        // Conditions that matched no join are appended after the other criteria and ANDed left to
        // right, so none is lost.
        otherCriteriaList.addAll(joinConditionList);
        for(Criterion otherCriteria : otherCriteriaList)
        {
            if(newWhereCriteria == null)
            {
                newWhereCriteria = otherCriteria;
            }
            else
            {
                newWhereCriteria = new CompositeCriterion(newWhereCriteria, LogicalOperator.And, otherCriteria);
            }
        }
        // FROM and WHERE are replaced only after every join has been rebuilt.
        queryCriteria.setFrom(newJoinTable);
        queryCriteria.setWhere(newWhereCriteria);
    }
    /**
     * Removes and returns the first condition that joins one of
     * tableList[bound..nextBound] with tableList[target], or null.
     */
    private SimpleCriterion findCondition(ExprList<SimpleCriterion> cList, int bound, int nextBound, int target, ExprList<TableReference> tableList)
    {
        SimpleCriterion result;
        TableReference t2 = tableList.get(target);
        // Tables are tried from the lowest index up, so a condition with the earliest joined table
        // wins.
        for(int i = bound;i <= nextBound;i++)
        {
            result = removeCondition(cList, tableList.get(i), t2);
            if(result != null)
            {
                return result;
            }
        }
        return null;
    }
    /**
     * Removes and returns the first condition between t1 and t2, in either order, or null.
     */
    private SimpleCriterion removeCondition(ExprList<SimpleCriterion> cList, TableReference t1, TableReference t2)
    {
        int index = -1;
        for(int i = 0;i < cList.size();i++)
        {
            String leftName = ((ColumnReference) cList.get(i).getLeft()).getTable().getAlias();
            String rightName = ((ColumnReference) cList.get(i).getRight()).getTable().getAlias();
            // Tables are matched by alias only, with either column order accepted.
            if(PropertyHelper.isEqual(leftName, t1.getAlias()) && PropertyHelper.isEqual(rightName, t2.getAlias()))
            {
                index = i;
                break;
            }
            else if(PropertyHelper.isEqual(leftName, t2.getAlias()) && PropertyHelper.isEqual(rightName, t1.getAlias()))
            {
                index = i;
                break;
            }
        }
        SimpleCriterion result = null;
        // Removing the found condition means no condition can be placed into two ON clauses or
        // also kept in WHERE.
        if(index != -1)
        {
            result = cList.get(index);
            cList.remove(index);
        }
        return result;
    }
}
