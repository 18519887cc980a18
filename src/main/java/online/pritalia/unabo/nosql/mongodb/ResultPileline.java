/*
 * Runs the query described by a ChannelContext against MongoDB and returns a value shaped by the
 * query type and, for selects, by the result type. handel stores the context in a field before
 * dispatching, and every helper reads that field, so the helpers only work after handel has set
 * it. Reads build a find on one FindIterable through the filter, projection, limit and sort
 * helpers. Aggregations build a match, group, project and optional sort pipeline in agg. Writes
 * return counts taken from the driver results, and copies re-insert the documents they read into
 * the collection named by getCopyTo.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.BsonField;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import online.pritalia.unabo.api.structure.enums.QueryType;

import org.bson.Document;
import org.bson.conversions.Bson;

public class ResultPileline implements PipelineNode {
	private ChannelContext context;

	@Override
	public Object handel(ChannelContext context, Object message) {
		// Set before the switch because none of the private methods take the context as a
		// parameter.
		this.context = context;
		QueryType queryType = context.getQueryType();
		// A query type with no case here falls through to the final return of null.
		switch (queryType) {
		case agg:
			return queryAggForDocuments();
		case aggCopyTo:
			return queryAggCopyTo();
		case copyTo:
			return queryCopyTo();
		case select:
			switch (context.getResultType()) {
			case Beans:
				return queryForBeans();
			case Bean:
				return queryForBean();
			case List:
				return queryForList();
			case Object:
				return queryForObject();
			case Map:
				return queryForMap();
			case Maps:
				return queryForMaps();
			default:
				// A select whose result type matches none of the cases above creates a view and
				// returns 1, just as the createView query type does.
				this.createView();
				return 1;
			}
		case count:
			return queryCount();
		case delete:
			return queryDelete();
		case insert:
			return queryInsert();
		case batchInsert:
			return queryBatchInsert();
		case update:
			return queryUpdate();
		case batchUpdate:
			return queryBatchUpdate();
		case createView:
			this.createView();
			return 1;
		default:
			break;
		}
		return null;

	}

	private int queryCount() {

		// countDocuments yields a long, and the int cast keeps only its low 32 bits.
		return (int) context.getManager().getTemplate()
				.getCollection(context.getSchema(),
						context.getTableName())
				.countDocuments(context.getFilter());
	}

	private int queryBatchUpdate() {
		BulkWriteResult batchUpdate = context.getManager().getTemplate().batchUpdate(
				context.getSchema(),
				context.getTableName(),
				context.getUpdates());
		// Uses the modified count, so documents that matched but were left unchanged by the update
		// are not counted.
		return batchUpdate.getModifiedCount();
	}

	private int queryUpdate() {
		UpdateResult updateResult = context.getManager().getTemplate()
				.update(context.getSchema(),
						context.getTableName(),
						Updates.combine(
								context.getFilter()),
						context.getUpdate());
		return (int) updateResult.getModifiedCount();
	}

	private int queryDelete() {
		DeleteResult deleteResult = context.getManager().getTemplate().delete(context.getSchema(),
				context.getTableName(), context.getFilter());
		return (int) deleteResult.getDeletedCount();
	}

	private String queryInsert() {
		MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
		 mongodbTemplate.insert(
				context.getSchema(),
				context.getTableName(),
				context.getInsert()
				);
		 // Reads _id back from the same document that was passed to insert, so that document must
		 // hold an _id after the insert, or the toString call throws NullPointerException.
		 return context.getInsert().get("_id").toString();
	}
	
	private int queryBatchInsert() {
		MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
		BulkWriteResult batchInsert = mongodbTemplate.batchInsert(
				context.getSchema(),
				context.getTableName(),
				context.getInserts()
				);
		return batchInsert.getInsertedCount();
	}

	private Object queryForBeans() {
		MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
		MongoCollection<?> collection = mongodbTemplate
				.getCollection(
						context.getSchema(),
						context.getTableName(),
						context.getEntityClass());
		// Projection, limit and sort are applied to the same FindIterable before it is iterated,
		// and every matching document is decoded as the context's entity class.
		FindIterable<?> find = initFilter(context, collection);
		projection(context, find);
		initLimit(context, find);
		initSort(context, find);
		List<Object> entities = new ArrayList<>();
		find.iterator().forEachRemaining((entity) -> {
			entities.add(entity);
		});
		return entities;
	}

	private Optional<Object> queryForBean() {
		MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
		MongoCollection<?> collection = mongodbTemplate
				.getCollection(
						context.getSchema(),
						context.getTableName(),
						context.getEntityClass());
		FindIterable<?> find = initFilter(context, collection);
		projection(context, find);
		initLimit(context, find);
		initSort(context, find);
		// find.first() gives null when nothing matches, which becomes an empty Optional, and it
		// honours the sort and limit set just above.
		return Optional.ofNullable(find.first());
	}

	private Object queryForList() {
		// ---------如果是实体则获取所有内容 ------------
		if (context.getEntityClass() != null) {
			return queryForBeans();
		}

		// With no entity class, a result whose first document has exactly one key is flattened
		// into a list of plain values, e.g. [{name:"a"},{name:"b"}] becomes ["a","b"]. Only the
		// first document's key count decides this.
		List<Document> maps = queryForMaps();
		// 只有一个子段 则返回当前字段的列表
		if (maps.isEmpty())
			return maps;
		if (maps.get(0).keySet().size() == 1) {
			return Arrays
					.asList(maps.stream().map(
							(mapper) -> {
								try {
									return mapper.values().stream()
											.findFirst()
											.get();
								} catch (NullPointerException e) {
									// findFirst throws NullPointerException when the first value
									// is null, so that row becomes a null element instead.
									return null;
								}
							}).toArray());
		}

		return maps;

	}

	private Optional<Object> queryForObject() {
		// ---------如果是实体则获取所有内容 ------------
		if (context.getEntityClass() != null) {
			return queryForBean();
		}

		// If the single row has exactly one key, its value is unwrapped, e.g. {total:5} gives
		// Optional of 5. Otherwise the whole document is returned.
		Optional<Document> optional = queryForMap();

		if (optional.isPresent()) {

			// 如果只有一个子段 则返回第一个数据的值
			if (optional.get().keySet().size() == 1)
				return Optional.ofNullable(optional.get()
						.get(optional.get().keySet().stream().findFirst().get()));
			else
				return Optional.ofNullable(optional.get());
		} else {
			return Optional.ofNullable(null);
		}

	}

	private Optional<Document> queryForMap() {
		MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
		MongoCollection<Document> collection = mongodbTemplate
				.getCollection(
						context.getSchema(),
						context.getTableName());
		FindIterable<Document> find = initFilter(context, collection);
		projection(context, find);
		initLimit(context, find);
		initSort(context, find);

		Document first = find.first();
		// When fields are set, the document is rebuilt from getCommonFields. Each key is the
		// field's alias, or the field itself when it has none, and the value is read from the
		// fetched document under that same key. A field "name" with alias "n" gives n:
		// first.get("n"), and missing keys get null values.
		if (first != null && context.getFields() != null) {
			Document document = new Document();
			context.getCommonFields()
					.forEach(
							(item) -> {
								document.append(
										context.getAlias()
												.getOrDefault(
														item,
														item),
										first.get(
												context.getAlias()
														.getOrDefault(
																item,
																item)));
							});
			return Optional.ofNullable(document);
		} else {
			return Optional.ofNullable(first);
		}
	}

	/**
	 * The view is created in the schema's database over tableName, with the filter as $match,
	 * followed by the projection built from the context.
	 */
	private void createView() {
		MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();

		List<Bson> pipelines = new ArrayList<>();
		// ---------match --------
		pipelines.add(new Document("$match", context.getFilter()));
		// ----------filter select---------
		pipelines.add(new Document("$project", projection(context)));
		// $sort is added only when there are sort keys, since the server rejects an empty $sort
		// stage.
		if (context.getSort().size() > 0)
			// ---------sort ---------------
			pipelines.add(new Document("$sort", context.getSort()));

		mongodbTemplate.getDatabase(context.getSchema()).createView(
				context.getViewName(),
				context.getTableName(),
				pipelines);
	}

	private List<Document> queryForMaps() {
		MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
		MongoCollection<Document> collection = mongodbTemplate
				.getCollection(
						context.getSchema(),
						context.getTableName());
		FindIterable<Document> find = initFilter(context, collection);
		projection(context, find);
		initLimit(context, find);
		initSort(context, find);
		List<Document> entities = new ArrayList<>();
		// Each document gets the same alias-based rebuild as in queryForMap when fields are set,
		// and is otherwise added unchanged.
		find.iterator().forEachRemaining((entity) -> {
			if (context.getFields() != null) {
				Document document = new Document();
				context.getCommonFields()
						.forEach(
								(item) -> {
									document.append(
											context.getAlias()
													.getOrDefault(item,
															item),
											entity.get(context
													.getAlias()
													.getOrDefault(
															item,
															item)));
								});
				entities.add(document);
			} else {
				entities.add(entity);
			}
		});
		return entities;
	}

	/**
	 * The group key holds one entry per group field, e.g. groups [city] give _id {city:"$city"}.
	 * The projection then lifts that entry back out as city:"$_id.city".
	 */
	private AggregateIterable<Document> agg() {
		MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
		MongoCollection<Document> collection = mongodbTemplate
				.getCollection(context.getSchema(), context.getTableName());

		Document _id = new Document();
		// Projecting _id to 0 drops the compound group key from the output rows.
		Document project = new Document("_id", 0);

		for (String group : context.getGroups()) {
			_id.append(group, "$" + group);
			aggAlias(group, "_id.", project);
		}

		List<BsonField> indexes = new ArrayList<>();
		// Each accumulator's output field takes the source field's name, and the projection
		// exposes it under its alias.
		for (String index : context.getAvg()) {
			indexes.add(Accumulators.avg(index, "$" + index));
			aggAlias(index, "", project);
		}

		for (String index : context.getMax()) {
			indexes.add(Accumulators.max(index, "$" + index));
			aggAlias(index, "", project);
		}

		for (String index : context.getMin()) {
			indexes.add(Accumulators.min(index, "$" + index));
			aggAlias(index, "", project);
		}

		for (String index : context.getSum()) {
			indexes.add(Accumulators.sum(index, "$" + index));
			aggAlias(index, "", project);
		}

		for (String index : context.getCount()) {
			// Summing the constant 1 counts the documents in each group.
			indexes.add(Accumulators.sum(index, 1));
			aggAlias(index, "", project);
		}

		List<Bson> pipeline = new LinkedList<>();
		// filter
		pipeline.add(Aggregates.match(context.getFilter()));

		// group
		pipeline.add(Aggregates.group(_id, indexes));

		// project
		pipeline.add(new Document("$project", project));

		// sort
		if (context.getSort().keySet().size() > 0) {
			// The sort runs after $project, so its keys must name the projected, aliased fields.
			pipeline.add(Aggregates.sort(context.getSort()));
		}

		// The returned iterable runs the pipeline only when it is iterated.
		return collection.aggregate(pipeline);

	}

	private List<Document> queryAggForDocuments() {
		AggregateIterable<Document> aggregate = agg();
		List<Document> result = new ArrayList<>();
		aggregate.forEach((item) -> {
			result.add(item);
		});
		return result;

	}

	private Object queryAggCopyTo() {
		MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
		AggregateIterable<Document> aggregate = agg();
		MongoCollection<Document> targetCollection = mongodbTemplate.getCollection(context.getSchema(),
				context.getCopyTo());
		// AtomicInteger is used because a local int cannot be reassigned inside the lambda.
		AtomicInteger count = new AtomicInteger();
		aggregate.iterator().forEachRemaining((entity) -> {
			// Documents are inserted one at a time, so a failing insert leaves the earlier ones
			// already in the target.
			targetCollection.insertOne(entity);
			count.addAndGet(1);
		});
		return count.get();

	}

	private void aggAlias(String index, String prefix, Document project) {
		// The key is the alias when one exists, and the value is a field path. For example, group
		// "city" with alias "c" gives c: "$_id.city".
		project.append(context.getAlias().containsKey(index) ? context.getAlias().get(index) : index,
				"$" + prefix + index);
	}

	private Object queryCopyTo() {
		MongoDBTemplate mongodbTemplate = context.getManager().getTemplate();
		MongoCollection<Document> collection = mongodbTemplate
				.getCollection(context.getSchema(), context.getTableName());
		FindIterable<Document> find = initFilter(context, collection);
		projection(context, find);
		initLimit(context, find);
		initSort(context, find);
		MongoCollection<Document> targetCollection = mongodbTemplate.getCollection(context.getSchema(),
				context.getCopyTo());
		AtomicInteger count = new AtomicInteger();
		find.iterator().forEachRemaining((entity) -> {
			// Copied documents keep their _id, so an _id that already exists in the target makes
			// insertOne throw a duplicate key error partway through the copy.
			targetCollection.insertOne(entity);
			count.addAndGet(1);
		});
		return count.get();

	}

}
