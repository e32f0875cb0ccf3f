/*
 * Holds one serializable filter condition: a property path, a value and the Operator that relates
 * them. Criteria collects these.
 */
package io.s2.passerelle.zaltaro.app.android.persistence;

import java.io.Serializable;

public class SimpleExpression implements Serializable {
    private String path;

    private Object value;

    private Operator operator;

    public SimpleExpression() {
    }

    /**
     * With no operator given, the expression defaults to CONTAINS rather than EQUAL.
     */
    public SimpleExpression(String path, Object value) {
        this(path, value, Operator.CONTAINS);
    }

    public SimpleExpression(String path, Object value, Operator operator) {
        this.path = path;
        this.value = value;
        this.operator = operator;
    }

    public Operator getOperator() {
        return operator;
    }

    public String getPath() {
        return path;
    }

    public Object getValue() {
        return value;
    }
}
