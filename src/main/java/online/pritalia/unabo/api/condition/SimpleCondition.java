/*
 * Compares one field with a value through an operator, for example age GT 18.
 */
package online.pritalia.unabo.api.condition;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SimpleCondition extends Condition {

    private String fieldName;

    private Cs cs;

    private Object value;

    public SimpleCondition(String fieldName, Cs cs, Object value) {
        this.fieldName = fieldName;
        this.cs = cs;
        this.value = value;
    }

    public SimpleCondition(Associated associated, String fieldName, Cs cs, Object value) {
        this(fieldName, cs, value);
        setAssociated(associated);
    }
}
