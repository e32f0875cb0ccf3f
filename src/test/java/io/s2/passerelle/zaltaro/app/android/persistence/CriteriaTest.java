/*
 * Checks that a Criteria holding one expression survives Java serialization, with the expression's
 * value and operator unchanged after it is read back.
 */
package io.s2.passerelle.zaltaro.app.android.persistence;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class CriteriaTest {

    @Test
    public void aSearchCriteriaSurvivesSerialization() throws Exception {
        Criteria<Object> criteria = new Criteria<>();
        criteria.add(new SimpleExpression("name", "ann", Operator.CONTAINS_IC));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream at the end of the try block flushes the object data into the byte
        // array before it is read.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(criteria);
        }
        Criteria<?> back = (Criteria<?>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("ann", back.getExpressions().get(0).getValue());
        assertEquals(Operator.CONTAINS_IC, back.getExpressions().get(0).getOperator());
    }
}
