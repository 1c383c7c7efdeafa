/*
 * Records one expression specification whose shape depends on the last setter called, with kind
 * noting which one: 1 setIndexedSpec, 2 setWindowSpec, 3 setOrdinalSpec, 4 setOperand, 5
 * setNamedSpec. Kind 0 means no setter has run yet, which isUnset reports. Setters overwrite only
 * their own fields, so values from an earlier setter stay in place.
 */
package FenviZo;

class ExpressionSpec {

    private SpecOwner owner;

    private Object defaultValue;

    private int kind;

    private String fieldName;

    private String operand;

    private String alias;

    private int[] indexes;

    private int windowStart;

    private int windowSize;

    private int ordinal;

    private String ordinalName;

    ExpressionSpec(SpecOwner owner) {
        this.owner = owner;
        // The default value is taken from the owner once, at construction; later changes on the
        // owner are not seen here.
        this.defaultValue = owner.defaultValue;
    }

    void setIndexedSpec(String fieldName, String operand, String alias, int[] indexes) {
        this.kind = 1;
        this.fieldName = fieldName;
        this.operand = operand;
        this.alias = alias;
        // The array is stored by reference, so later changes by the caller show through this spec.
        this.indexes = indexes;
    }

    void setWindowSpec(String fieldName, String operand, String alias, int windowStart, int windowSize) {
        this.kind = 2;
        this.fieldName = fieldName;
        this.operand = operand;
        this.alias = alias;
        this.windowStart = windowStart;
        this.windowSize = windowSize;
    }

    void setOrdinalSpec(int ordinal, String ordinalName) {
        this.kind = 3;
        this.ordinal = ordinal;
        this.ordinalName = ordinalName;
    }

    void setOperand(String operand) {
        // Only kind and operand change; fieldName, alias and any other values left by an earlier
        // setter are kept.
        this.kind = 4;
        this.operand = operand;
    }

    void setNamedSpec(String fieldName, String operand, String alias) {
        this.kind = 5;
        this.fieldName = fieldName;
        this.operand = operand;
        this.alias = alias;
    }

    boolean isUnset() {
        return this.kind == 0;
    }
}
