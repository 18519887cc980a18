/*
 * Builder for an aggregation pipeline on one table. Unwind, project, field, alias, condition,
 * limit and group stages are chained. The results are then read with maps, consumed through
 * stream, or saved as a view.
 */
package online.pritalia.unabo.nosql;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import online.pritalia.unabo.api.condition.Condition;

import org.bson.Document;

public interface QueryPipeline {

    List<Document> maps();

    QueryPipeline unwind(String key);

    QueryPipeline project(String... fields);

    QueryPipeline setFields(String... fields);

    QueryPipeline alias(Map<String, String> alias);

    int createView(String viewName);

    QueryPipeline limit(int limit);

    QueryPipeline limit(int limit, int offset);

    QueryPipeline addCondition(Consumer<List<Condition>> conds);

    QueryPipeline group(List<String> groups);

    /**
     * The Aggregation supplies the accumulator fields computed for each group.
     */
    QueryPipeline group(List<String> groups, Aggregation aggregation);

    QueryPipeline setFields(List<String> fields);

    void stream(int bufferSize, Consumer<List<Document>> consumer);
}
