/*
 * Builds a MongoDB aggregation fluently, as a list of labelled stage items in one shared
 * ChannelContext. Each builder call appends to that list, so stages run in the order the calls
 * were made. The terminal calls maps, stream and createView pass the accumulated context to
 * Assembler with a pipeline that ends in a ResultPipeline node. Assembler then turns the items
 * into results, a streamed callback or a view. Because the context lives as long as the instance,
 * stages from earlier calls stay in place for every later terminal call.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mongodb.client.model.Aggregates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import online.pritalia.unabo.api.condition.Condition;
import online.pritalia.unabo.api.structure.enums.QueryType;
import online.pritalia.unabo.api.structure.enums.ResultType;
import online.pritalia.unabo.nosql.Aggregation;
import online.pritalia.unabo.nosql.Manager;
import online.pritalia.unabo.nosql.QueryPipeline;

import org.bson.Document;
import org.bson.conversions.Bson;

public class SimpleQueryPipeline implements QueryPipeline {
    /**
     * Shared mutable state: every builder and terminal method reads or appends to this one
     * context.
     */
    ChannelContext context;

    public SimpleQueryPipeline(Manager<MongoDBTemplate> manager, String tableName) {
        this.context = new ChannelContext(manager);
        context.setTableName(tableName);
    }

    @Override
    public List<Document> maps() {
        return Assembler.instance().create(QueryType.pipeline, ResultType.Maps, context, () -> {
            Pipeline pipeline = new SimplePipeline();
            pipeline.addLast(new ResultPipeline());
            return pipeline;
        });
    }

    @Override
    public void stream(int bufferSize, Consumer<List<Document>> consumer) {
        // Buffer size and consumer must be stored before Assembler runs, because the result node
        // reads them from the context; the returned value is discarded since batches reach the
        // consumer instead.
        context.setBufferSize(bufferSize);
        context.setStreamConsumer(consumer);
        Assembler.instance().create(QueryType.pipeline, ResultType.Maps, context, () -> {
            Pipeline pipeline = new SimplePipeline();
            pipeline.addLast(new ResultPipeline());
            return pipeline;
        });
    }

    @Override
    public int createView(String viewName) {
        context.setViewName(viewName);
        // For a view, the context carries the view name set just above.
        return Assembler.instance().create(QueryType.pipeline, ResultType.CreateView, context, () -> {
            Pipeline pipeline = new SimplePipeline();
            pipeline.addLast(new ResultPipeline());
            return pipeline;
        });
    }

    @Override
    public QueryPipeline limit(int count) {
        this.context.getAggs().add(new ChannelContext.AggItem("limit", new Document("$limit", count)));
        return this;
    }

    @Override
    public QueryPipeline limit(int skip, int count) {
        // Skip comes before limit, so limit(20, 10) keeps documents 21 through 30; both items
        // share the label "limit".
        this.context.getAggs().add(new ChannelContext.AggItem("limit", new Document("$skip", skip)));
        this.context.getAggs().add(new ChannelContext.AggItem("limit", new Document("$limit", count)));
        return this;
    }

    @Override
    public QueryPipeline addCondition(Consumer<List<Condition>> consumer) {
        List<Condition> list = new ArrayList<>();
        // The caller fills a fresh list, which is converted into one filter and appended as a
        // single $match stage in call order.
        consumer.accept(list);
        Bson filter = ConditionToFilter.conditionToFilter(list);
        this.context.getAggs().add(new ChannelContext.AggItem("conditions", new Document("$match", filter)));
        return this;
    }

    @Override
    public QueryPipeline unwind(String subForm) {
        // The field name gets a "$" prefix, so unwind("items") unwinds the array path "$items".
        this.context.getAggs().add(new ChannelContext.AggItem("unwind", Aggregates.unwind(String.format("$%s", subForm))));
        return this;
    }

    @Override
    public QueryPipeline project(String... fields) {
        Document project = new Document();
        // This stores the field list under the label "project" as a plain "fields" entry, not as a
        // $project document.
        project.put("fields", Arrays.asList(fields));
        this.context.getAggs().add(new ChannelContext.AggItem("project", project));
        return this;
    }

    @Override
    public QueryPipeline setFields(String... fields) {
        Document project = new Document();
        project.put("fields", Arrays.asList(fields));
        this.context.getAggs().add(new ChannelContext.AggItem("project", project));
        return this;
    }

    @Override
    public QueryPipeline group(List<String> columns) {
        /*set data*/
        Document document = new Document();
        document.put("columns", columns);
        // Uses a fresh default Aggregation, and unlike the two-argument overload adds no follow-up
        // projection of the group keys.
        document.put("aggregation", Aggregation.newInstance());
        this.context.getAggs().add(new ChannelContext.AggItem("group", document));
        return this;
    }

    @Override
    public QueryPipeline group(List<String> columns, Aggregation aggregation) {
        /*set group*/
        Document document = new Document();
        document.put("columns", columns);
        document.put("aggregation", aggregation);
        this.context.getAggs().add(new ChannelContext.AggItem("group", document));

        /*设置column*/
        Document project = new Document();
        // A follow-up projection flattens the grouped _id: columns ["city"] with aggregation key
        // "total" give {_id: 0, city: "$_id.city", total: 1}.
        project.put("_id", 0);

        for (String column : columns) {
            project.put(column, String.format("$_id.%s", column));
        }

        aggregation.keySet().forEach(k -> {
            project.put(k, 1);
        });

        // Labelled "system" so it sits right after the group item it reshapes.
        this.context.getAggs().add(new ChannelContext.AggItem("system", new Document("$project", project)));

        return this;
    }

    @Override
    public QueryPipeline setFields(List<String> fields) {
        // Delegates to the varargs form, so both produce the same "project" item.
        return setFields(fields.toArray(new String[0]));
    }

    @Override
    public QueryPipeline alias(Map<String, String> map) {
        // Aliases merge into the context map; a repeated key overwrites the earlier alias.
        this.context.getAlias().putAll(map);
        return this;
    }
}
