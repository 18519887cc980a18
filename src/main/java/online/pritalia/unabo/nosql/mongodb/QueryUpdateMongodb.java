/*
 * Runs a condition-driven MongoDB update on a ChannelContext taken over from QueryEntityMongodb,
 * so the entity and settings given there still apply. Its update matches documents through
 * ConditionToFilter instead of by primary key.
 */
package online.pritalia.unabo.nosql.mongodb;

import java.util.List;
import java.util.function.Consumer;

import online.pritalia.unabo.api.QueryUpdate;
import online.pritalia.unabo.api.condition.Condition;
import online.pritalia.unabo.api.structure.enums.QueryType;
import online.pritalia.unabo.api.structure.enums.ResultType;

public class QueryUpdateMongodb implements QueryUpdate {
    /**
     * Not owned by this class: it is the same object the entity builder created, and changes here
     * affect both.
     */
    private ChannelContext context;
    public QueryUpdateMongodb(ChannelContext context) {
        this.context = context;
    }

    @Override
    public QueryUpdate setTableName(String tableName) {
        context.setTableName(tableName);
        return this;
    }

    @Override
    public QueryUpdate setFields(String... fields) {
        // Fields are stored as given, with no null check.
        context.setFields(fields);
        return this;
    }

    @Override
    public QueryUpdate setExceptFields(String... fields) {
        context.setExceptFields(fields);
        return this;
    }

    @Override
    public QueryUpdate addCondition(Condition cond) {
        context.addCondition(cond);
        return this;
    }

    @Override
    public QueryUpdate addCondition(Consumer<List<Condition>> consumer) {
        consumer.accept(context.getConditions());
        return this;
    }

    @Override
    public int update() {
        // Keeps the entity builder's single-or-batch rule. Because conditions become the filter,
        // every document matching them is updated, not only one found by primary key.
        return Assembler.instance().create(context.getEntities() == null ? QueryType.update : QueryType.batchUpdate, ResultType.Int, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                pipeline.addLast(new CommonFieldPipeline());
                pipeline.addLast(new ConditionToFilter());
                pipeline.addLast(new ToUpdatePipeline());
                pipeline.addLast(new ResultPipeline());
                return pipeline;
            }
        });
    }
}
