/*
 * Applies a list of MappingRule objects to each mappable node of a criteria tree, using the
 * Mapping that the optional FieldRegistry returns for that node. Pair nodes are split and both
 * sides handled recursively. Other nodes are wrapped and passed to a MappingApplier. Exceptions
 * are collected in errors instead of stopping the walk.
 */
package FenviZo;

import java.util.List;

final class TreeMappingVisitor extends BaseTreeVisitor {

    private final List<MappingRule> rules;

    private FieldRegistry registry;

    public TreeMappingVisitor(ParentVisitor parentVisitor, FieldRegistry registry, VisitScope scope,
            List<Exception> errors, List<MappingRule> rules) {

        super(parentVisitor, scope, errors);
        this.rules = rules;
        this.registry = registry;
    }

    @Override
    public void visitLeaf(QueryCriteria criteria, VisitOptions options) {

        try {
            // Without a registry, the rules are applied with a null mapping.
            Mapping mapping = (this.registry == null) ? null : this.registry.getMapping(criteria);
            // A node that is not a ListNode fails the cast, and that failure is collected like any
            // other.
            applyMapping((ListNode) criteria, rules, mapping);
        } catch (Exception e) {
            errors.add(e);
        }
    }

    @Override
    protected boolean isMappable(QueryCriteria criteria) {

        return isLeafNode(criteria) || (criteria instanceof ListNode);
    }

    private static ListNode applyMapping(ListNode criteria, List<MappingRule> rules, Mapping mapping) throws Exception {
        if (criteria instanceof PairNode) {
            PairNode condition = (PairNode) criteria;
            ListNode leftCondition = condition.getLeft();
            ListNode rightCondition = condition.getRight();

            // Both sides use the mapping looked up for the outer pair node.
            applyMapping(leftCondition, rules, mapping);
            applyMapping(rightCondition, rules, mapping);

            return criteria;
        }

        MappingApplier ruleVisitor = new MappingApplier(rules, mapping);
        ruleVisitor.apply(new NodeWrapper(criteria));

        return (ExtendedCriteria) criteria;
    }
}
