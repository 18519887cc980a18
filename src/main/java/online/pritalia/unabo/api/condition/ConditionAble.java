/*
 * A builder that takes conditions, one at a time or by editing its condition list.
 */
package online.pritalia.unabo.api.condition;

import java.util.List;
import java.util.function.Consumer;

public interface ConditionAble {

    ConditionAble addCondition(Condition condition);

    ConditionAble addCondition(Consumer<List<Condition>> cons);
}
