/*
 * Builds a serializable query filter from a list of SimpleExpression conditions and paging bounds.
 * The add, setValue and setExpression methods all feed the same expression list, which is created
 * only when the first expression is added. Setters chain no further, but add returns this so calls
 * can be chained.
 */
package io.s2.passerelle.zaltaro.app.android.persistence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Criteria<B> implements Serializable {

    /**
     * Stays null until the first non-null add, so callers of getExpressions must handle null.
     */
    private List<SimpleExpression> expressions;

    private Integer firstResult;

    /**
     * Defaults to a page of 20. A null value is also accepted.
     */
    private Integer maxResults = 20;

    /**
     * A null expression is ignored and the list is left untouched. Duplicates are appended again
     * rather than merged.
     */
    public Criteria<B> add(SimpleExpression exp) {
        if (exp == null) {
            return this;
        }
        if (expressions == null) {
            expressions = new ArrayList<>();
        }
        expressions.add(exp);
        return this;
    }

    public void clearExpressions() {
        if (expressions != null) {
            expressions.clear();
        }
    }

    public List<SimpleExpression> getExpressions() {
        return expressions;
    }

    public Integer getFirstResult() {
        return firstResult;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    /**
     * Removes only the first matching entry, using SimpleExpression equality, which is identity
     * unless overridden.
     */
    public void remove(SimpleExpression exp) {
        if (expressions == null) {
            return;
        }
        expressions.remove(exp);
    }

    public void setExpression(String path, Object value, Operator operator) {
        if (operator == null) {
            throw new IllegalArgumentException("Operator cannot be null");
        }
        add(new SimpleExpression(path, value, operator));
    }

    public void setExpressions(List<SimpleExpression> expressions) {
        this.expressions = expressions;
    }

    /**
     * A null start index is allowed. Only negative numbers are rejected; for example, 0 is
     * accepted and -1 throws.
     */
    public void setFirstResult(Integer startIndex) {
        if (startIndex != null && startIndex < 0) {
            throw new IllegalArgumentException("index cannot be less then 0");
        }
        this.firstResult = startIndex;
    }

    public void setMaxResults(Integer maxResults) {
        if (maxResults != null && maxResults < 1) {
            throw new IllegalArgumentException("number cannot be less then 1");
        }
        this.maxResults = maxResults;
    }

    /**
     * Picks the operator from the value's type: a List or Set becomes IN, and anything else,
     * including null, becomes EQUAL.
     */
    public void setValue(String path, Object value) {
        Operator operator;
        if (value instanceof Collection) {
            operator = Operator.IN;
        } else {
            operator = Operator.EQUAL;
        }
        add(new SimpleExpression(path, value, operator));
    }
}
