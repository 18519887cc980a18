/*
 * An update whose documents are chosen by conditions rather than by primary key.
 */
package online.pritalia.unabo.api;

import java.util.List;
import java.util.function.Consumer;

import online.pritalia.unabo.api.condition.Condition;
import online.pritalia.unabo.api.condition.ConditionAble;

public interface QueryUpdate extends ConditionAble {

    QueryUpdate setTableName(String tableName);

    QueryUpdate setFields(String... fields);

    QueryUpdate setExceptFields(String... fields);

    @Override
    QueryUpdate addCondition(Condition condition);

    @Override
    QueryUpdate addCondition(Consumer<List<Condition>> cons);

    int update();
}
