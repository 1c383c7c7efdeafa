package FenviZo;

public class PiFunction extends SqlFunction {
    public PiFunction() {
        super("PI", 8, 0, 0);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
        this.checkArguments(args);
        return Double.valueOf(3.141592653589793D);
    }
}
