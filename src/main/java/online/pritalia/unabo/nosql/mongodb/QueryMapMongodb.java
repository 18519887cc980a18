/*
 * Builds insert, update and delete operations for MongoDB records given as one String-keyed map or
 * a collection of maps. The constructors split the target name into schema and collection and
 * store them with the data in a ChannelContext. The terminal methods pass that context to
 * Assembler.instance() with a pipeline of nodes. update() and delete() need setPrimary to be
 * called first, because they filter by the primary key it stores.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mhdt.degist.Validate;
import com.mhdt.toolkit.Assert;

import java.util.Collection;
import java.util.Map;

import online.pritalia.unabo.api.structure.enums.QueryType;
import online.pritalia.unabo.api.structure.enums.ResultType;
import online.pritalia.unabo.nosql.Manager;
import online.pritalia.unabo.nosql.QueryMap;
import online.pritalia.unabo.template.jpa.JPA;

public class QueryMapMongodb implements QueryMap {
    /**
     * State shared by every operation on this builder; the maps given to the constructor are the
     * data the operations work on.
     */
    ChannelContext context;

    public QueryMapMongodb(Manager<MongoDBTemplate> manager, String tableName, Map<String, Object> map) {
        // Rejects a null or empty name before anything else, so the split below always has text to
        // work on.
        Assert.state(!Validate.isNullOrEmpty(tableName), "tableName is null or empty");
        this.context = new ChannelContext(manager);
        // With no schema on the manager, the name must be exactly "schema.collection". For example
        // "shop.orders" gives schema "shop" and table "orders", while "orders" fails the contains
        // check and "a.b.orders" fails the length check (3 parts). The dot is escaped because
        // split takes a regex.
        if (Validate.isNullOrEmpty(manager.getSchema())) {
            Assert.state(tableName.contains("."), "Table names do not comply with specifications: schema.tableName");
            String[] split = tableName.split("\\.");
            Assert.state(split.length == 2, "Table names do not comply with specifications: schema.tableName");
            this.context.setSchema(split[0]);
            this.context.setTableName(split[1]);
        } else {
            // When the manager has a schema, the whole name is used as the table name, dots
            // included, and the context's schema is left unset.
            this.context.setTableName(tableName);
        }
        this.context.setEntityMap(map);
    }

    /**
     * Same name rules as the single-map constructor; the maps are stored as a batch, which makes
     * getMaps() non-null.
     */
    public <T extends Map<String, Object>> QueryMapMongodb(Manager<MongoDBTemplate> manager, String tableName, Collection<T> maps) {
        Assert.state(!Validate.isNullOrEmpty(tableName), "tableName is null or empty");
        this.context = new ChannelContext(manager);
        if (Validate.isNullOrEmpty(manager.getSchema())) {
            Assert.state(tableName.contains("."), "Table names do not comply with specifications: schema.tableName");
            String[] split = tableName.split("\\.");
            Assert.state(split.length == 2, "Table names do not comply with specifications: schema.tableName");
            this.context.setSchema(split[0]);
            this.context.setTableName(split[1]);
        } else {
            this.context.setTableName(tableName);
        }
        this.context.setEntityMaps(maps);
    }

    @Override
    public <T> T insert() {
        QueryType queryType = QueryType.insert;
        // A non-null map collection switches to batchInsert; the result type is String in both
        // cases.
        if (context.getMaps() != null) {
            queryType = QueryType.batchInsert;
        }
        return Assembler.instance().create(queryType, ResultType.String, context, new PipelineFactory() {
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
    public int delete() {
        // Fails fast unless setPrimary has run, since the pipeline filters only by primary key.
        Assert.notNull(context.getPrimaryKey(), "The primary key is not set use : setPrimary(String primaryKey)");
        // It is a batch when either entities or maps are present. Maps built by the collection
        // constructor always lead to batchDelete.
        QueryType queryType = context.getEntities() == null && context.getMaps() == null ? QueryType.delete : QueryType.batchDelete;
        return Assembler.instance().create(queryType, ResultType.Int, context, () -> {
            Pipeline pipeline = new SimplePipeline();
            pipeline.addLast(new PrimaryKeyAsFilterPipeline());
            pipeline.addLast(new ResultPipeline());
            return pipeline;
        });
    }

    @Override
    public int update() {
        Assert.notNull(context.getPrimaryKey(), "The primary key is not set use : setPrimary(String primaryKey)");
        // Same batch rule as delete. Fields are processed before the primary-key filter and the
        // update step.
        QueryType queryType = context.getEntities() == null && context.getMaps() == null ? QueryType.update : QueryType.batchUpdate;
        return Assembler.instance().create(queryType, ResultType.Int, context, () -> {
            Pipeline pipeline = new SimplePipeline();
            pipeline.addLast(new CommonFieldPipeline());
            pipeline.addLast(new PrimaryKeyAsFilterPipeline());
            pipeline.addLast(new ToUpdatePipeline());
            pipeline.addLast(new ResultPipeline());
            return pipeline;
        });
    }

    @Override
    public QueryMap setFields(String... fields) {
        // The array is stored as given, with no null check.
        context.setFields(fields);
        return this;
    }

    @Override
    public QueryMap setFields(Collection<String> fields) {
        // Converts the collection to an array and delegates to the varargs version.
        return setFields(fields.toArray(new String[0]));
    }

    @Override
    public QueryMap setExceptFields(String... fields) {
        context.setExceptFields(fields);
        return this;
    }

    @Override
    public QueryMap setPrimary(String primaryKey) {
        if (Validate.isNullOrEmpty(primaryKey)) {
            throw new NullPointerException("Primary key is null or empty");
        }
        // Looks up the key's value in the single map. In batch mode it uses only the first map in
        // the collection, so an empty collection makes findFirst().get() throw
        // NoSuchElementException. Example: with map {"id": 7} and setPrimary("id"), the key holds
        // name "id" and value 7.
        context.setPrimaryKey(new JPA.PrimaryKey(primaryKey, context.getMap() == null ? context.getMaps().stream().findFirst().get().get(primaryKey) : context.getMap().get(primaryKey)));
        return this;
    }
}
