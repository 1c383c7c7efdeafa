/*
 * Implements the zero-argument SQL function PI, which returns Math.PI as a DOUBLE after the
 * inherited argument check.
 */
package FenviZo;

import java.sql.Types;

public class PiFunction extends SqlFunction {
    public PiFunction() {
        super("PI", Types.DOUBLE, 0, 0);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
        this.checkArguments(args);
        return Math.PI;
    }
}
