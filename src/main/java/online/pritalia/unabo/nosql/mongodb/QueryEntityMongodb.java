/*
 * Builds write operations (insert, update, delete) for one Java entity or a collection of entities
 * against MongoDB. Every setter records its value in a single ChannelContext. Each terminal call
 * hands that context to Assembler.instance() along with a query type, a result type and a factory
 * for an ordered pipeline of nodes. Calling addCondition switches to a QueryUpdateMongodb that
 * keeps working on the same context, so earlier setters still apply to its update.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mhdt.toolkit.Reflect;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import online.pritalia.unabo.api.QueryUpdate;
import online.pritalia.unabo.api.condition.Condition;
import online.pritalia.unabo.api.structure.enums.QueryType;
import online.pritalia.unabo.api.structure.enums.ResultType;
import online.pritalia.unabo.nosql.Manager;
import online.pritalia.unabo.nosql.QueryEntity;
import online.pritalia.unabo.template.jpa.JPA;

public class QueryEntityMongodb implements QueryEntity {

    /**
     * Holds all state for this builder: the entity or entities, the table name, fields, conditions
     * and primary key. It is handed to every pipeline and to any QueryUpdateMongodb created from
     * here.
     */
    ChannelContext context;

    /**
     * Single-entity mode: entities stays unset, so the terminal methods pick the non-batch query
     * types.
     */
    public <T> QueryEntityMongodb(Manager<MongoDBTemplate> manager, T entity) {
        this.context = new ChannelContext(manager);
        this.context.setEntity(entity);
    }

    /**
     * Batch mode: a non-null entities collection makes insert and update choose batchInsert and
     * batchUpdate.
     */
    public <T> QueryEntityMongodb(Manager<MongoDBTemplate> manager, Collection<T> entities) {
        this.context = new ChannelContext(manager);
        this.context.setEntities(entities);
    }

    @Override
    public QueryEntity setTableName(String tableName) {
        context.setTableName(tableName);
        return this;
    }

    /**
     * A null varargs array is ignored, so fields set earlier are kept rather than cleared.
     */
    @Override
    public QueryEntity setFields(String... fields) {
        if (fields == null) {
            return this;
        }

        context.setFields(fields);
        return this;
    }

    @Override
    public QueryEntity setExceptFields(String... fields) {
        if (fields == null) {
            return this;
        }
        context.setExceptFields(fields);
        return this;
    }

    /**
     * Returns a new QueryUpdateMongodb that wraps this same context, so the condition, table name
     * and fields set so far carry over to its update().
     */
    @Override
    public QueryUpdate addCondition(Condition cond) {
        context.addCondition(cond);
        return new QueryUpdateMongodb(context);
    }

    @Override
    public QueryUpdate addCondition(Consumer<List<Condition>> consumer) {
        consumer.accept(context.getConditions());
        return new QueryUpdateMongodb(context);
    }

    @Override
    public <T> T insert() {
        // The query type follows the mode set by the constructor: a null entities collection gives
        // insert, anything else gives batchInsert. The nodes run in the order they are added, and
        // ResultPipeline comes last to produce the inserted id, or the count for a batch.
        return Assembler.instance().create(context.getEntities() == null ? QueryType.insert : QueryType.batchInsert, ResultType.String, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                pipeline.addLast(new CommonFieldPipeline());
                pipeline.addLast(new ToInsertPipeline());
                pipeline.addLast(new ResultPipeline());
                return pipeline;
            }
        });
    }

    @Override
    public int update() {
        // Uses the same single-or-batch choice as insert. PrimaryKeyAsFilterPipeline comes after
        // CommonFieldPipeline and before ToUpdatePipeline, so documents are matched by primary key
        // and not by any added conditions.
        return Assembler.instance().create(context.getEntities() == null ? QueryType.update : QueryType.batchUpdate, ResultType.Int, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                pipeline.addLast(new CommonFieldPipeline());
                pipeline.addLast(new PrimaryKeyAsFilterPipeline());
                pipeline.addLast(new ToUpdatePipeline());
                pipeline.addLast(new ResultPipeline());
                return pipeline;
            }
        });
    }

    @Override
    public int updateBy(String column) {
        // Finds the named member on the single entity, or on the first of a collection, with
        // Reflect.getField and stores it as the context's primary key, replacing any earlier key.
        // Like update(), the common fields are worked out first, since the update step sets each
        // of them.
        context.setPrimaryKey(new JPA.PrimaryKey(Reflect.getField(context.getEntity() != null ? context.getEntity() : context.getEntities().iterator().next(), column)));
        return Assembler.instance().create(context.getEntities() == null ? QueryType.update : QueryType.batchUpdate, ResultType.Int, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                pipeline.addLast(new CommonFieldPipeline());
                pipeline.addLast(new PrimaryKeyAsFilterPipeline());
                pipeline.addLast(new ToUpdatePipeline());
                pipeline.addLast(new ResultPipeline());
                return pipeline;
            }
        });
    }

    @Override
    public int delete() {
        // One entity is matched through the primary-key filter step; a collection is deleted as a
        // batch by its entities' primary keys.
        return Assembler.instance().create(context.getEntities() == null ? QueryType.delete : QueryType.batchDelete, ResultType.Int, context, new PipelineFactory() {
            @Override
            public Pipeline getPipeline() {
                Pipeline pipeline = new SimplePipeline();
                pipeline.addLast(new PrimaryKeyAsFilterPipeline());
                pipeline.addLast(new ResultPipeline());
                return pipeline;
            }
        });
    }
}
