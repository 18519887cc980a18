/*
 * Defines one processing step over a shared ChannelContext, plus default helpers the steps reuse.
 * The helpers read the context's common fields to turn an entity or map into a document or a
 * combined $set update. Another group turns the context's filter, projection, limit and sort into
 * settings on a FindIterable. initFilter joins the current transaction by reaching the client
 * through the MongoDBTemplate held by the context's manager.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mhdt.degist.Validate;
import com.mhdt.toolkit.Reflect;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import online.pritalia.unabo.nosql.mongodb.transaction.Transaction;
import online.pritalia.unabo.nosql.mongodb.transaction.TransactionManager;

import org.bson.BasicBSONObject;
import org.bson.Document;
import org.bson.conversions.Bson;

public interface PipelineNode {

    Object handel(ChannelContext context, Object message);


    /**
     * Copies only the context's common fields, reading each one, dotted paths included, through
     * getFromObject.
     */
    default Document objectToDocument(Object object, ChannelContext context) {
        Document document = new Document();

        for (String field : context.getCommonFields()) {
            document.append(field, getFromObject(field, object));
        }
        return document;
    }

    /**
     * One $set per common field, combined into a single update, so fields not listed stay as they
     * are and a null value is written as null rather than removed.
     */
    default Bson objectToUpdate(Object object, ChannelContext context) {
        List<Bson> bsons = new ArrayList<>();

        for (String field : context.getCommonFields()) {
            bsons.add(Updates.set(field, getFromObject(field, object)));
        }
        return Updates.combine(bsons);
    }


    /**
     * Walks a dotted path one segment at a time: for "a.b.c" it reads a from object, then resolves
     * "b.c" on that value recursively.
     */
    default Object getFromObject(String field, Object object) {
        String[] split = field.split("\\.");
        if (split.length > 1) {
            return getFromObject(field.substring(field.indexOf(".") + 1), getValueFromObject(split[0], object));
        } else {
            return getValueFromObject(field, object);
        }
    }

    /**
     * Maps are read by key and any other object through Reflect.getInject; enum values become
     * their toString text so they are stored as strings.
     */
    default Object getValueFromObject(String field, Object object) {
        Object value = null;

        if (object instanceof Map) {
            value = ((Map<String, Object>) object).get(field);
        } else {
            value = Reflect.getInject(object, field);
        }

        if (Validate.isEnum(value)) {
            return value.toString();
        }
        return value;
    }

    default <T> FindIterable<T> initFilter(ChannelContext context, MongoCollection<T> collection) {
        // The template's client is the key the transaction is stored under.
        Transaction transaction = TransactionManager.getTransaction(context.getManager().getTemplate().getMongoClient());
        if (transaction != null) {
            return collection.find(transaction.getSession(), context.getFilter());
        }
        return collection.find(context.getFilter());
    }

    default FindIterable<?> projection(ChannelContext context, FindIterable<?> find) {
        find.projection(projection(context));
        return find;
    }

    /**
     * Aliased fields project the source path under the alias, with id meaning _id. _id itself, or
     * id when listed in fields, is projected as its string form under its alias or under id. Other
     * fields are included with 1. For example, common fields [name, _id] with no alias give {name:
     * 1, id: {$toString: "$_id"}}, and with no entity class _id: 0 is added below.
     */
    default Document projection(ChannelContext context) {
        Document projection = new Document();
        context.getCommonFields().forEach(field -> {
            if (context.getAlias().containsKey(field)) {
                projection.append(context.getAlias().get(field), "$" + (field.equals("id") ? "_id" : field));
            } else if (field.equals("_id")) {
                projection.append(context.getAlias().getOrDefault("_id","id"), new BasicBSONObject().append("$toString", "$_id"));
            } else if (field.equals("id") && context.getFields() != null && context.getFields().contains("id")) {
                projection.append(context.getAlias().getOrDefault("id","id"), new BasicBSONObject().append("$toString", "$_id"));
            } else {
                projection.append(field, 1);
            }
        });
        // Hide the raw _id unless it was requested and not already exposed as an aliased string
        if (!(context.getCommonFields().contains("_id") || context.getCommonFields().contains("id")) || (projection.containsKey("id") && context.getEntityClass() == null)) {
            projection.append("_id", 0);
        }
        // An alias pointing at $_id already carries the value, so the raw _id is excluded as well.
        if (projection.containsValue("$_id"))
            projection.append("_id", 0);
        // No common fields means an empty projection, which returns every field.
        if (context.getCommonFields().isEmpty())
            return new Document();

        return projection;
    }

    default void initLimit(ChannelContext context, FindIterable<?> find) {
        // Arrays that are null, empty or longer than two are ignored. [n] or [n, null] limits to
        // n; [a, b] skips a and takes b, so [10, 20] returns items 11 to 30. [null, b] sets
        // nothing.
        if (context.getLimit() == null || context.getLimit().length == 0 || context.getLimit().length > 2) {
            return;
        }
        if (context.getLimit()[0] != null && (context.getLimit().length == 1 || context.getLimit()[1] == null)) {
            find.limit(context.getLimit()[0]);
        } else if (context.getLimit().length == 2 &&
                context.getLimit()[0] != null) {
            find.skip(context.getLimit()[0]);
            find.limit(context.getLimit()[1]);
        }
    }


    default void initSort(ChannelContext context, FindIterable<?> find) {
        find.sort(context.getSort());
    }

}
