/*
 * Implements Aggregate by collecting group keys, conditions, accumulator names, sort order and
 * aliases into one ChannelContext. That context is then handed to the Assembler singleton. Both
 * terminal calls build the same pipeline: conditions become a filter, then results are handled.
 * They differ only in query type and result type: a document list for maps, or an int for copyTo.
 * Nothing is reset after a terminal call, so reusing the object carries earlier settings forward.
 */
package online.pritalia.unabo.nosql;

import com.mhdt.toolkit.Assert;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import online.pritalia.unabo.api.condition.Condition;
import online.pritalia.unabo.api.structure.enums.QueryType;
import online.pritalia.unabo.api.structure.enums.ResultType;
import online.pritalia.unabo.api.structure.enums.Sorts;
import online.pritalia.unabo.nosql.mongodb.Assembler;
import online.pritalia.unabo.nosql.mongodb.ChannelContext;
import online.pritalia.unabo.nosql.mongodb.ConditionToFilter;
import online.pritalia.unabo.nosql.mongodb.MongoDBTemplate;
import online.pritalia.unabo.nosql.mongodb.Pipeline;
import online.pritalia.unabo.nosql.mongodb.PipelineFactory;
import online.pritalia.unabo.nosql.mongodb.ResultPipeline;
import online.pritalia.unabo.nosql.mongodb.SimplePipeline;

import org.bson.Document;

public class SimpleAggregate implements Aggregate {
    /**
     * All builder calls mutate this context, which is what the pipeline later reads.
     */
    ChannelContext context;

    public SimpleAggregate(Manager<MongoDBTemplate> manager, String tableName) {
        this.context = new ChannelContext(manager);
        this.context
                .setTableName(tableName);
    }

    @Override
    public Aggregate group(String... groups) {
        Assert.notNull(groups, "The paramer groups is null");
        context.getGroups()
                .addAll(Arrays.asList(groups));
        return this;
    }

    @Override
    public Aggregate addCondition(Condition condition) {
        context.addCondition(condition);
        return this;
    }

    @Override
    public Aggregate addCondition(Consumer<List<Condition>> conds) {
        // The consumer edits the context's condition list directly, so anything it adds or removes
        // takes effect.
        conds.accept(context.getConditions());
        return this;
    }

    @Override
    public Aggregate avg(String... columns) {
        // Only suffixed names are stored, matching the output fields Aggregation produces. For
        // example, avg("price","qty") adds "price_avg" and "qty_avg", and names repeated within
        // one call collapse into the set.
        context.getAvg()
                .addAll(Arrays.stream(columns)
                        .map(column -> column + "_avg")
                        .collect(Collectors.toSet()));
        return this;
    }

    @Override
    public Aggregate max(String... columns) {
        context.getMax()
                .addAll(Arrays.stream(columns)
                        .map(column -> column + "_max")
                        .collect(Collectors.toSet()));
        return this;
    }

    @Override
    public Aggregate sum(String... columns) {
        context.getSum()
                .addAll(Arrays.stream(columns)
                        .map(column -> column + "_sum")
                        .collect(Collectors.toSet()));
        return this;
    }

    @Override
    public Aggregate min(String... columns) {
        context.getMin()
                .addAll(Arrays.stream(columns)
                        .map(column -> column + "_min")
                        .collect(Collectors.toSet()));
        return this;
    }

    @Override
    public Aggregate count(String... columns) {
        context.getCount()
                .addAll(Arrays.stream(columns)
                        .map(column -> column + "_count")
                        .collect(Collectors.toSet()));
        return this;
    }

    @Override
    public Aggregate sort(Sorts sorts, String... columns) {
        // Null or no columns leave the sort unchanged.
        if (columns == null || columns.length == 0) return this;
        for (String column : columns) {
            // Sorts.ASC maps to 1 and any other value maps to -1, the MongoDB direction codes. A
            // later call for the same column replaces the earlier direction.
            context.getSort().put(column, sorts == Sorts.ASC ? 1 : -1);
        }
        return this;
    }

    @Override
    public Aggregate alias(Map<String, String> alias) {
        // A null map leaves any alias set earlier in place.
        if (alias != null) context.setAlias(alias);
        return this;
    }

    @Override
    public List<Document> maps() {
        return Assembler.instance()
                .create(QueryType.agg, ResultType.Document, context, new PipelineFactory() {
                    @Override
                    public Pipeline getPipeline() {
                        Pipeline pipeline = new SimplePipeline();
                        pipeline.addLast(new ConditionToFilter());
                        pipeline.addLast(new ResultPipeline());
                        return pipeline;
                    }
                });
    }

    @Override
    public int copyTo(String newTableName) {
        // The target table is stored before assembling so the copy step can read it; it stays in
        // the context afterwards.
        context.setCopyTo(newTableName);
        return Assembler.instance()
                .create(QueryType.aggCopyTo, ResultType.Int, context, new PipelineFactory() {
                    @Override
                    public Pipeline getPipeline() {
                        Pipeline pipeline = new SimplePipeline();
                        pipeline.addLast(new ConditionToFilter());
                        pipeline.addLast(new ResultPipeline());
                        return pipeline;
                    }
                });
    }
}
