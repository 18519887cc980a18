/*
 * A group of conditions that is filtered as one, like a bracketed expression; its own link joins
 * the group to the condition before it. A group with no enabled member counts as disabled.
 */
package online.pritalia.unabo.api.condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CompositeCondition extends Condition {

    private List<Condition> conditions;

    public CompositeCondition(Condition... conditions) {
        this.conditions = new ArrayList<>(Arrays.asList(conditions));
    }

    @Override
    public boolean isEnable() {
        return super.isEnable() && conditions.stream().anyMatch(Condition::isEnable);
    }
}
