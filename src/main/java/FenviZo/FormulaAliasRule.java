/*
 * Rewrite rule of kind FormulaAlias that runs an AliasRewriter, given the rule's errors, over a
 * criteria node within the rule's scope. It applies only to ListNode instances with at least one
 * item, so empty lists are skipped.
 */
package FenviZo;

import java.util.List;

final class FormulaAliasRule extends RewriteRule {
  public FormulaAliasRule(VisitScope scope, List<Exception> errorList) {
    super(RuleKind.FormulaAlias, scope, errorList);
  }

  @Override
  public void apply(QueryCriteria node, VisitOptions options) {
    new AliasRewriter(null, errors).rewrite(node, scope, options);
  }

  @Override
  protected boolean appliesTo(QueryCriteria node) {
    if (!(node instanceof ListNode)) {
      return false;
    }
    return node.getItems().size() != 0;
  }
}
