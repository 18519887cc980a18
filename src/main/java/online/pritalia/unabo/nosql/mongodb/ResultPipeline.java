/*
 * Turns a prepared ChannelContext into one MongoDB read, write, aggregation or view creation, and
 * returns its result as the last node of the pipeline. handel stores the context in a field,
 * checks the schema, then dispatches on the query type and, for select and pipeline, also on the
 * result type. Every helper reads its inputs from that shared field, so handel must run first, and
 * each call replaces the context of the previous one. Readers shape rows by renaming _id to id,
 * applying aliases and unwrapping single-column results. Writers return affected counts or the
 * inserted id.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mhdt.degist.Validate;
import com.mhdt.toolkit.Reflect;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.BsonField;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import online.pritalia.unabo.api.structure.enums.QueryType;
import online.pritalia.unabo.nosql.Aggregation;
import online.pritalia.unabo.nosql.mongodb.transaction.Transaction;
import online.pritalia.unabo.nosql.mongodb.transaction.TransactionManager;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 结果管道
 */
public class ResultPipeline implements PipelineNode {
    /**
     * Shared input for every helper below; reassigned at the start of each handel call.
     */
    private ChannelContext context;

    /**
     * Rejects a null or empty schema before any work. For select, List, Object, Beans, Bean, Maps
     * and Map each pick a reader, and any other result type builds a view and returns 1. For
     * pipeline, Maps runs the stage list, CreateView turns it into a view, and anything else falls
     * back to the group aggregation that agg also uses. Unknown query types return null.
     */
    @Override
    public Object handel(ChannelContext context, Object message) {
        this.context = context;
        QueryType queryType = context.getQueryType();

        if (Validate.isNullOrEmpty(context.getSchema()))
            throw new RuntimeException("schema is null");

        switch (queryType) {
            case select: {
                switch (context.getResultType()) {
                    case List:
                        return queryForList();
                    case Object:
                        return queryForObject();
                    case Beans:
                        return queryForBeans();
                    case Bean:
                        return queryForBean();
                    case Maps:
                        return queryForMaps();

                    case Map:
                        return queryForMap();
                    // Any select result type not listed above creates a view instead of reading,
                    // and the caller gets 1 as the result.
                    default:
                        createView();
                        return 1;
                }
            }
            case createView: {
                createView();
                return 1;
            }
            case count:
                return queryCount();
            case insert:
                return queryInsert();
            case batchInsert:
                return queryBatchInsert();
            case delete:
                return queryDelete();
            case batchDelete:
                return queryBatchDelete();
            case update:
                return queryUpdate();
            case batchUpdate:
                return queryBatchUpdate();
            case copyTo:
                return queryCopyTo();
            case pipeline: {
                switch (context.getResultType()) {
                    case Maps:
                        return queryPipelineForMaps();
                    case CreateView:
                        return queryPipelineForCreateView();
                    default:
                        return queryOldAggForDocuments();
                }
            }
            case agg:

            {
                return queryOldAggForDocuments();
            }
            case aggCopyTo:
                return queryAggCopyTo();
            default:
                return null;
        }
    }


    /**
     * Counts the documents that match the context filter. When TransactionManager returns a
     * transaction for the template's client, the count runs in that transaction's session. The
     * long count is narrowed to int.
     */
    private int queryCount() {
        // 获取 MongoDB 集合
        MongoCollection<Document> collection = context.getManager().getTemplate().getCollection(context.getSchema(),
                context.getTableName());
        Transaction transaction = TransactionManager.getTransaction(context.getManager().getTemplate().getMongoClient());
        if (transaction != null) {
            return (int) collection.countDocuments(transaction.getSession(), context.getFilter());
        }
        return (int) collection.countDocuments(context.getFilter());
    }

    /**
     * Reports the modified count, not the matched count, so a document that already held the new
     * values adds nothing.
     */
    private int queryBatchUpdate() {
        BulkWriteResult batchUpdate = context.getManager().getTemplate().batchUpdate(context.getSchema(), context.getTableName(), context.getUpdates());
        return batchUpdate.getModifiedCount();
    }

    /**
     * Updates.combine wraps the filter into a single Bson, which is then passed as the filter
     * argument; the modified count is narrowed to int.
     */
    private int queryUpdate() {
        UpdateResult updateResult = context.getManager().getTemplate().update(context.getSchema(),
                context.getTableName(),
                Updates.combine(context.getFilter()),
                context.getUpdate());
        return (int) updateResult.getModifiedCount();
    }

    /**
     * After the write, reads _id back from the same insert document and returns its string form;
     * for example, an ObjectId becomes its hex string.
     */
    private String queryInsert() {
        MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
        mongodbTemplate.insert(context.getSchema(), context.getTableName(), context.getInsert());
        return context.getInsert().get("_id").toString();
    }

    private int queryBatchInsert() {
        MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
        BulkWriteResult batchInsert = mongodbTemplate.batchInsert(context.getSchema(), context.getTableName(), context.getInserts());
        return batchInsert.getInsertedCount();
    }

    /**
     * Returns the deleted count, narrowed to int.
     */
    private int queryDelete() {
        MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
        DeleteResult deleteResult = mongodbTemplate.delete(context.getSchema(), context.getTableName(), context.getFilter());
        return (int) deleteResult.getDeletedCount();
    }

    /**
     * Builds one $in filter on the primary key name from whichever source is non-empty, and maps
     * win over entities. Map values are read with get and entity values by reflection on the field
     * of that name; reflection failures are rethrown unchecked. A key named id is matched as _id,
     * as in the single delete. Example: maps [{id:1},{id:2}] with primary key id give {_id: {$in:
     * [1, 2]}}.
     */
    private Object queryBatchDelete() {
        MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();

        Document filter = null;
        String key = context.getPrimaryKey().getName().equals("id") ? "_id" : context.getPrimaryKey().getName();
        if (context.getMaps() != null && !context.getMaps().isEmpty()) {
            List<Object> collect = context.getMaps().stream().map(item -> item.get(context.getPrimaryKey().getName())).collect(Collectors.toList());
            filter = new Document(key, new Document("$in", collect));
        } else if (!context.getEntities().isEmpty()) {
            List<Object> collect = context.getEntities().stream().map(item -> {
                try {
                    return Reflect.getValue(item, context.getPrimaryKey().getName());
                } catch (IllegalAccessException | NoSuchFieldException e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.toList());
            filter = new Document(key, new Document("$in", collect));
        }


        DeleteResult deleteResult = mongodbTemplate.delete(context.getSchema(), context.getTableName(), filter);
        return (int) deleteResult.getDeletedCount();
    }

    /**
     * 执行查询，返回entity类对象列表
     */
    private Object queryForBeans() {
        MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
        MongoCollection<?> collection = mongodbTemplate.getCollection(context.getSchema(), context.getTableName(), context.getEntityClass());
        // Filter, projection, limit and sort are only settings on the FindIterable; the query runs
        // when iterator() is called, so the server still sorts before it applies skip and limit.
        FindIterable<?> find = initFilter(context, collection);


        // 投影
        projection(context, find);
        // 处理限制
        initLimit(context, find);

        // 处理排序
        initSort(context, find);

        List<Object> entities = new ArrayList<>();
        // Elements are decoded into the entity class given to getCollection, and
        // try-with-resources closes the cursor even if decoding fails.
        try (MongoCursor<?> iterator = find.iterator()) {
            iterator.forEachRemaining(entities::add);
        }
        return entities;
    }

    /**
     * 执行查询，返回第一个entity类对象
     */
    private Optional<Object> queryForBean() {
        MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
        MongoCollection<?> collection = mongodbTemplate.getCollection(context.getSchema(), context.getTableName(), context.getEntityClass());
        FindIterable<?> find = initFilter(context, collection);

        // 投影
        projection(context, find);
        // 处理限制
        initLimit(context, find);

        // 处理排序
        initSort(context, find);
        // first() returns the top document after sort, skip and limit; an empty result becomes an
        // empty Optional.
        return Optional.ofNullable(find.first());
    }

    /**
     * With an entity class the rows come back as beans. Otherwise single-column rows are
     * flattened: several rows give each row's only value, so [{name:a},{name:b}] becomes [a, b]. A
     * single row returns its value as is when it is a Collection and wrapped otherwise, so
     * [{tags:[x,y]}] gives [x, y] and [{n:5}] gives [5]. Rows with two or more keys stay
     * documents. The column count is taken from the first row only.
     */
    private Object queryForList() {
        if (context.getEntityClass() != null)
            return queryForBeans();
        List<Document> maps = queryForMaps();
        if (maps.isEmpty())
            return maps;
        if (maps.get(0).keySet().size() == 1) {
            if (maps.size() > 1)// 多条数据
                return Arrays.asList(maps.stream().map(mapper -> {
                    // findFirst throws NullPointerException when the selected value is null; that
                    // case is mapped to a null element, so the list keeps one entry per row.
                    try {
                        return mapper.values().stream().findFirst().get();
                    } catch (NullPointerException e) {
                        return null;
                    }
                }).toArray());
            else
                try {
                    // A null sole value makes findFirst throw, and that case returns an empty list
                    // rather than [null].
                    Object val = maps.get(0).values().stream().findFirst().get();
                    return Collection.class.isAssignableFrom(val.getClass()) ? val : Arrays.asList(val);
                } catch (NullPointerException e) {
                    return Collections.emptyList();
                }
        }
        return maps;
    }

    /**
     * Applies the single-row version of queryForList's rules. With an entity class it returns a
     * bean. When the first document has exactly one key it returns the bare value, so {total: 7}
     * gives 7. Otherwise it returns the whole document. A null single value becomes an empty
     * Optional through ofNullable.
     */
    @SuppressWarnings("unchecked")
    private Optional<Object> queryForObject() {
        if (context.getEntityClass() != null)
            return queryForBean();
        Optional<Document> optional = queryForMap();
        if (optional.isPresent()) {
            if (optional.get().keySet().size() == 1)
                return Optional.ofNullable(optional.get().get(optional.get().keySet().stream().findFirst().get()));
            else
                return Optional.of(optional.get());
        }
        return Optional.empty();
    }


    /**
     * 执行查询，返回第一条文档
     */
    private Optional<Document> queryForMap() {
        MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
        MongoCollection<Document> collection = mongodbTemplate.getCollection(context.getSchema(), context.getTableName());
        FindIterable<Document> find = initFilter(context, collection);

        // 投影
        projection(context, find);
        // 处理限制
        initLimit(context, find);
        // 处理排序
        initSort(context, find);

        Document first = find.first();


        // When fields were requested, a new document is built that holds only the common fields
        // under their output names. Otherwise the raw document is returned after the _id to id
        // rename.
        if (first != null && context.getFields() != null) {
            Document document = new Document();
            populate(first, document);
            return Optional.ofNullable(document);
        }
        populate(first);
        return Optional.ofNullable(first);
    }

    /**
     * For each common field, the alias (or the field name when there is no alias) is used both as
     * the lookup path in row and as the output key. Dotted names are resolved as nested paths by
     * populateValue, and the order of the common fields is kept.
     */
    private void populate(Document row, Document result) {
        context.getCommonFields().forEach(item -> {

            Object value = populateValue(context.getAlias().getOrDefault(item, item), row);
            result.append(context.getAlias().getOrDefault(item, item), value);
        });
    }

    /**
     * Renames _id to id in place, but only when no common fields are configured; for example,
     * {_id: X, a: 1} becomes {a: 1, id: X}. A null document is ignored.
     */
    private void populate(Document entity) {
        if (entity != null)
            if (context.getCommonFields().isEmpty())
                if (entity.containsKey("_id")) {
                    entity.put("id", entity.get("_id"));
                    entity.remove("_id");
                }
    }

    /**
     * Walks a dotted key through nested documents, and a missing or null part returns null. A
     * value whose class is exactly Document becomes the next level, or is returned whole if it is
     * the last part. Any other value is remembered while the walk stays on the same level, so
     * a.b.c on {a:{b:5}} gives null because c is looked up inside a, and on {a:{b:{c:1}}} it gives
     * 1. Keys without a dot are a plain get.
     */
    private Object populateValue(String key, Document row) {
        if (key.contains(".")) {
            String[] arr = key.split("\\.");

            Document temp = row;
            Object result = null;
            for (int i = 0; i < arr.length; i++) {
                String part = arr[i];

                if (temp.get(part) == null)
                    return null;

                if (temp.get(part).getClass() == Document.class) {
                    temp = (Document) temp.getOrDefault(part, new Document());
                    if (i == arr.length - 1)
                        return temp;
                } else
                    result = temp.get(part);
            }
            return result;
        }
        return row.get(key);
    }

    /**
     * Stages run in the order $match, $project, optional $sort, then the limit stages, so $match
     * sees every field of the table, whether $project keeps it or not. One limit value becomes
     * $limit; two become $skip then $limit, so [20, 10] skips 20 and keeps 10. A two-element array
     * whose second entry is null adds no limit stage.
     */
    private void createView() {
        MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
        List<Bson> pipelines = new ArrayList<>();
        // 处理条件过滤
        pipelines.add(new Document("$match", context.getFilter()));

        // 投影
        pipelines.add(new Document("$project", projection(context)));

        // 处理排序
        if (!context.getSort().isEmpty())
            pipelines.add(new Document("$sort", context.getSort()));

        Integer[] limitParams = context.getLimit();
        if (limitParams != null && limitParams.length > 0) {
            if (limitParams.length == 1 && limitParams[0] != null)
                pipelines.add(new Document("$limit", limitParams[0]));
            else if (limitParams.length == 2 && limitParams[1] != null) {
                pipelines.add(new Document("$skip", limitParams[0]));
                pipelines.add(new Document("$limit", limitParams[1]));
            }
        }

        mongodbTemplate.getDatabase(context.getSchema()).createView(context.getViewName(), context.getTableName(), pipelines);
    }

    private List<Document> queryForMaps() {
        MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
        MongoCollection<Document> collection = mongodbTemplate.getCollection(context.getSchema(), context.getTableName());
        FindIterable<Document> find = initFilter(context, collection);

        // 投影
        projection(context, find);
        // 处理限制
        initLimit(context, find);
        // 处理排序
        initSort(context, find);

        // Each row is either rebuilt from the common fields, when fields were requested, or kept
        // with _id renamed to id; the cursor is closed even if that callback throws.
        List<Document> entities = new ArrayList<>();
        try (MongoCursor<Document> iterator = find.iterator()) {
            iterator.forEachRemaining(entity -> {
                if (context.getFields() != null) {
                    Document document = new Document();
                    populate(entity, document);
                    entities.add(document);
                } else {
                    populate(entity);
                    entities.add(entity);
                }
            });
        }
        return entities;
    }

    /**
     * Builds the group aggregation: $match on the filter, $group keyed by every group column, a
     * $project that drops _id and lifts each group key out of it, then an optional $sort on the
     * projected names. Each avg, max, min, sum or count entry loses its suffix as output name only
     * when the bare name is unique across all five lists. For example, price_avg with price_max
     * keep their suffixes, while a lone qty_sum becomes qty. Count adds 1 per document.
     */
    private AggregateIterable<Document> agg() {
        MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
        MongoCollection<Document> collection = mongodbTemplate.getCollection(context.getSchema(), context.getTableName());

        // Group key document: groups [city] give {city: "$city"}, and the projection then maps
        // city to $_id.city.
        Document _id = new Document();
        Document project = new Document("_id", 0);

        for (String group : context.getGroups()) {
            _id.append(group, "$" + group);
            aggAlias(group, "_id.", project);
        }

        List<BsonField> indexes = new ArrayList<>();
        for (String index : context.getAvg()) {
            index = isUniqueAggName(index.replace("_avg", "")) ? index.replace("_avg", "") : index;
            // The field path always uses the stripped name, so price_avg averages $price whichever
            // output name was chosen.
            indexes.add(Accumulators.avg(index, "$" + index.replace("_avg", "")));
            aggAlias(index, "", project);
        }
        for (String index : context.getMax()) {
            index = isUniqueAggName(index.replace("_max", "")) ? index.replace("_max", "") : index;
            indexes.add(Accumulators.max(index, "$" + index.replace("_max", "")));
            aggAlias(index, "", project);
        }
        for (String index : context.getMin()) {
            index = isUniqueAggName(index.replace("_min", "")) ? index.replace("_min", "") : index;
            indexes.add(Accumulators.min(index, "$" + index.replace("_min", "")));
            aggAlias(index, "", project);
        }
        for (String index : context.getSum()) {
            index = isUniqueAggName(index.replace("_sum", "")) ? index.replace("_sum", "") : index;
            indexes.add(Accumulators.sum(index, "$" + index.replace("_sum", "")));
            aggAlias(index, "", project);
        }
        for (String index : context.getCount()) {
            index = isUniqueAggName(index.replace("_count", "")) ? index.replace("_count", "") : index;
            indexes.add(Accumulators.sum(index, 1));
            aggAlias(index, "", project);
        }
        List<Bson> pipeline = new LinkedList<>();
        // 添加匹配阶段
        pipeline.add(Aggregates.match(context.getFilter()));
        // 添加分组阶段
        pipeline.add(Aggregates.group(_id, indexes));
        // 添加投影阶段
        pipeline.add(new Document("$project", project));
        // 添加排序阶段
        if (!context.getSort().keySet().isEmpty())
            pipeline.add(Aggregates.sort(context.getSort()));

        // 执行聚合查询
        Transaction transaction = TransactionManager.getTransaction(context.getManager().getTemplate().getMongoClient());
        // The aggregation joins the active transaction's session when there is one.
        if (transaction != null)
            return collection.aggregate(transaction.getSession(), pipeline);
        return collection.aggregate(pipeline);
    }

    /**
     * Counts the entries across all five accumulator lists whose stripped form equals name, and is
     * true only for exactly one match. replace strips every occurrence of the suffix, not only a
     * trailing one.
     */
    private boolean isUniqueAggName(String name) {
        List<String> list = new ArrayList<>();

        list.addAll(context.getMax().stream().map(mapper -> mapper.replace("_max", "")).collect(Collectors.toList()));
        list.addAll(context.getMin().stream().map(mapper -> mapper.replace("_min", "")).collect(Collectors.toList()));
        list.addAll(context.getAvg().stream().map(mapper -> mapper.replace("_avg", "")).collect(Collectors.toList()));
        list.addAll(context.getSum().stream().map(mapper -> mapper.replace("_sum", "")).collect(Collectors.toList()));
        list.addAll(context.getCount().stream().map(mapper -> mapper.replace("_count", "")).collect(Collectors.toList()));

        return list.stream()
                .filter(filter -> filter.equals(name))
                .count() == 1L;
    }

    /**
     * Rewrites the project and group stages of the context's stage list in place, then runs the
     * whole list as one aggregation. Because the rewrite removes fields, columns and aggregation
     * from the stage documents, each stage is only in its raw form on its first run.
     */
    private Object queryPipelineForMaps() {
        MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
        MongoCollection<Document> collection = mongodbTemplate.getCollection(context.getSchema(), context.getTableName());
        List<Bson> pipeline = new ArrayList<>();
        context.getAggs().forEach(agg -> {
            // The fields list becomes a $project, and _id is always excluded. id becomes a string
            // copy of _id under its alias. A dotted path is exposed under its alias or its second
            // segment. An aliased field is copied under the alias, and other fields are kept with
            // 1. Example: [id, user.name] with no aliases gives {_id: 0, id: {$toString: "$_id"},
            // name: "$user.name"}.
            if (agg.getName().equals("project")) {
                Document project = (Document) agg.getBson();
                Document columns = new Document();
                for (String field : project.getList("fields", String.class)) {
                    if (field.equals("id")) {
                        columns.put("_id", 0);
                        columns.put(context.getAlias().getOrDefault("id", "id"), new Document("$toString", "$_id"));
                    } else if (field.contains(".")) {
                        String[] split = field.split("\\.");
                        columns.put(context.getAlias().getOrDefault(field, split[1]), "$" + field);
                    } else if (context.getAlias().containsKey(field))
                        columns.put(context.getAlias().get(field), "$" + field);
                    else
                        columns.put(field, 1);

                }
                if (!project.getList("fields", String.class).contains("id"))
                    columns.put("_id", 0);
                project.remove("fields");
                project.put("$project", columns);
            } else if (agg.getName().equals("group"))
                groupStage((Document) agg.getBson());
            pipeline.add(agg.getBson());
        });

        // With a stream consumer and a buffer size of zero or more, rows are pushed in batches
        // instead of being collected, and size 0 means batches of 100. Each batch is a copy, so
        // clearing the buffer leaves the consumer's list intact; 250 rows at size 100 give 100,
        // 100 and 50. This path returns null. A negative size or no consumer returns the full
        // list.
        if (context.getStreamConsumer() != null && context.getBufferSize() >= 0) {
            int bufferSize = context.getBufferSize() > 0 ? context.getBufferSize() : 100;
            List<Document> buffer = new ArrayList<>(bufferSize);
            try (MongoCursor<Document> iterator = collection.aggregate(pipeline).iterator()) {
                iterator.forEachRemaining(entity -> {
                    buffer.add(entity);
                    if (buffer.size() == bufferSize) {
                        context.getStreamConsumer().accept(new ArrayList<>(buffer)); // 执行消费者逻辑
                        buffer.clear(); // 清空缓冲区
                    }
                });
                if (!buffer.isEmpty()) {
                    context.getStreamConsumer().accept(new ArrayList<>(buffer)); // 消费剩余数据
                }
            }
        } else {
            return collection.aggregate(pipeline).into(new ArrayList<>());
        }
        return null;

    }

    /**
     * Uses the same project rewrite as queryPipelineForMaps, with two differences: id is always
     * named id, and _id is excluded only when id is listed. Group stages get the same $group
     * rewrite. The stage list becomes the view definition over the table, and 1 is returned.
     */
    private Object queryPipelineForCreateView() {
        MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
        mongodbTemplate.getCollection(context.getSchema(), context.getTableName());
        List<Bson> pipeline = new ArrayList<>();
        context.getAggs().forEach(agg -> {
            if (agg.getName().equals("project")) {
                Document project = (Document) agg.getBson();
                Document columns = new Document();
                for (String field : project.getList("fields", String.class)) {
                    if (field.equals("id")) {
                        columns.put("_id", 0);
                        columns.put("id", new Document("$toString", "$_id"));
                    } else if (field.contains(".")) {
                        String[] split = field.split("\\.");
                        columns.put(context.getAlias().getOrDefault(field, split[1]), "$" + field);
                    } else
                        columns.put(context.getAlias().getOrDefault(field, field), context.getAlias().containsKey(field) ? "$" + field : 1);
                }
                project.remove("fields");
                project.put("$project", columns);
            } else if (agg.getName().equals("group"))
                groupStage((Document) agg.getBson());
            pipeline.add(agg.getBson());
        });

        mongodbTemplate.getDatabase(context.getSchema()).createView(context.getViewName(), context.getTableName(), pipeline);
        return 1;
    }

    /**
     * Rewrites a group stage in place into a $group keyed by its columns, with one entry per
     * aggregation: columns [planet] give {$group: {_id: {planet: "$planet"}, ...}}.
     */
    private void groupStage(Document bson) {
        Document group = new Document();
        List<String> columns = bson.getList("columns", String.class);
        Aggregation aggregation = bson.get("aggregation", Aggregation.class);

        Document _id = new Document();
        group.put("_id", _id);
        columns.forEach(column -> _id.put(column, "$" + column));

        aggregation.keySet().forEach(key -> group.put(key, aggregation.get(key)));
        bson.remove("columns");
        bson.remove("aggregation");

        bson.put("$group", group);
    }

    /**
     * Collects the distinct key names found in the child field across all documents. It unwinds
     * the child array, turns each child object into key/value pairs, unwinds those, and gathers
     * the keys with $addToSet in a single group, so [{a:1},{b:2}] gives a and b in no fixed order.
     * It needs at least one matching document, since the result is read with get(0).
     */
    private List<String> projectChildColumns(MongoDBTemplate mongodbTemplate, String child) {
        MongoCollection<Document> collection = mongodbTemplate.getCollection(context.getSchema(), context.getTableName());

        ArrayList<Document> into = collection.aggregate(Arrays.asList(
                new Document("$unwind", "$" + child),
                new Document("$project", new Document("childFields", new Document("$objectToArray", "$" + child))),
                new Document("$unwind", "$childFields"),
                new Document("$group", new Document("_id", null).append("childFieldNames", new Document("$addToSet", "$childFields.k"))),
                new Document("$project", new Document("_id", 0).append("childFieldNames", 1))
        )).into(new ArrayList<>());

        return into.get(0).getList("childFieldNames", String.class);

    }


    /**
     * Turns the agg() result into a list; used by the agg query type and as the pipeline fallback.
     */
    private List<Document> queryOldAggForDocuments() {
        AggregateIterable<Document> aggregate = agg();
        List<Document> result = new ArrayList<>();
        aggregate.forEach(item -> result.add(item));
        return result;
    }

    /**
     * Runs agg() and inserts each result row, one at a time, into the copyTo collection of the
     * same schema. When a transaction exists, the inserts use its session. Returns how many rows
     * were inserted.
     */
    private Object queryAggCopyTo() {
        MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
        AggregateIterable<Document> aggregate = agg();
        Transaction transaction = TransactionManager.getTransaction(context.getManager().getTemplate().getMongoClient());

        MongoCollection<Document> targetCollection = mongodbTemplate.getCollection(context.getSchema(), context.getCopyTo());

        // A mutable holder is needed because the lambda cannot change a local int.
        AtomicInteger count = new AtomicInteger();

        try (MongoCursor<Document> iterator = aggregate.iterator()) {
            iterator.forEachRemaining(entity -> {
                if (transaction != null)
                    targetCollection.insertOne(transaction.getSession(), entity);
                else
                    targetCollection.insertOne(entity);
                count.addAndGet(1);
            });
            return count.get();
        }
    }

    /**
     * Adds one projection entry that maps the alias, or the name itself, to the path under prefix;
     * group city with alias c gives c: "$_id.city".
     */
    private void aggAlias(String index, String prefix, Document project) {
        project.append(context.getAlias().containsKey(index) ? context.getAlias().get(index) : index, "$" + prefix + index);
    }

    /**
     * Copies documents, found with the usual filter, projection, limit and sort, into the copyTo
     * collection one insert at a time, using the transaction session when there is one. Fields
     * removed by the projection are not copied. Returns the number of documents copied.
     */
    private Object queryCopyTo() {
        MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
        MongoCollection<Document> collection = mongodbTemplate.getCollection(context.getSchema(), context.getTableName());
        Transaction transaction = TransactionManager.getTransaction(mongodbTemplate.getMongoClient());

        FindIterable<Document> find = initFilter(context, collection);

        // 投影
        projection(context, find);
        // 处理限制
        initLimit(context, find);
        // 处理排序
        initSort(context, find);

        MongoCollection<Document> targetCollection = mongodbTemplate.getCollection(context.getSchema(), context.getCopyTo());

        AtomicInteger count = new AtomicInteger();

        try (MongoCursor<Document> iterator = find.iterator()) {
            iterator.forEachRemaining(entity -> {
                if (transaction != null)
                    targetCollection.insertOne(transaction.getSession(), entity);
                else
                    targetCollection.insertOne(entity);
                count.addAndGet(1);
            });
            return count.get();
        }
    }

}
