/*
 * Wraps a single field reference taken from a validated source node as a query expression, with
 * the query type taken from that expression. Emitting writes the expression, and cloning copies
 * state through assign into an instance made without a context.
 */
package FenviZo;

final class ExpressionWrapper extends Query
{
    public ExpressionWrapper(SourceNode node, ExpressionContext context) throws Exception
    {
        super(context);
        node.validate();
        FieldRef fieldRef = SourceExtractor.extract(node);
        expression = FieldRef.of(fieldRef.getSchema(), fieldRef.getTable(), fieldRef.getName()).build();

        type = expression.getType();
    }

    private ExpressionWrapper()
    {
        super(null);
    }

    @Override
    public void emit(Emitter emitter) throws Exception
    {
        emitter.emit(expression);
    }

    @Override
    public Object clone()
    {
        ExpressionWrapper copy = new ExpressionWrapper();
        copy.assign(this);
        return copy;
    }

    @Override
    protected void assign(Query query)
    {
        super.assign(query);
    }

}
