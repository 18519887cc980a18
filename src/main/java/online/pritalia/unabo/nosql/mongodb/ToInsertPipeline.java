/*
 * Turns the data held in a ChannelContext into MongoDB insert documents before later nodes write
 * them. The first source present wins, in this order: maps, single map, entities, single entity.
 * Lists become InsertOneModel batches and single inputs become one document. Only the context's
 * common fields are copied, and enum values are stored as strings. Every document ends with an
 * _id, taken from the input when one is found and otherwise a new ObjectId string.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mhdt.degist.Validate;
import com.mhdt.toolkit.Reflect;
import com.mongodb.client.model.InsertOneModel;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import online.pritalia.unabo.UnaboQueryException;
import online.pritalia.unabo.api.structure.enums.QueryType;
import online.pritalia.unabo.template.jpa.NoInsert;

import org.bson.Document;
import org.bson.types.ObjectId;

public class ToInsertPipeline implements PipelineNode {
    @Override
    public Object handel(ChannelContext context, Object message) {
        if (context.getMaps() != null) {
            context.setInserts(
                    context.getMaps().stream()
                            .map(mapper -> new InsertOneModel<>(mapToDocument(mapper, context)))
                            .collect(Collectors.toList())
            );
        } else if (context.getMap() != null) {
            context.setInsert(mapToDocument(context.getMap(), context));
        } else if (context.getEntities() != null) {
            context.setInserts(
                    context.getEntities().stream()
                            .map(mapper -> new InsertOneModel<>(entityToDocument(mapper, context)))
                            .collect(Collectors.toList())
            );
        } else if (context.getEntity() != null) {
            context.setInsert(entityToDocument(context.getEntity(), context));
        } else {
            // Reached only when all four sources are null, so an empty list still counts as
            // present and produces an empty batch.
            throw new UnaboQueryException("There are no operational entity(entities) or map(maps)");
        }
        return null;
    }

    /**
     * Fields missing from the map are still written, with a null value, because every common field
     * is put.
     */
    Document mapToDocument(Map<String, Object> map, ChannelContext context) {
        Document document = new Document();

        List<String> commonFields = context.getCommonFields();
        for (String field : commonFields) {
            Object object = map.get(field);
            if (Validate.isEnum(object)) {
                document.put(field, object.toString());
            } else {
                document.put(field, object);
            }
        }

        /*delete primary key*/
        if (context.getQueryType() == QueryType.insert && context.getPrimaryKey() != null) {
            // On insert, the primary key field is dropped from the body, because its value moves
            // to _id below.
            document.remove(context.getPrimaryKey().getName());
        }

        /*set primary key*/
        Object idValue = null;
        try {
            // With no primary key, getName throws NullPointerException and the catch falls back to
            // the map's "id", then "_id". For example, {id: 5, name: "a"} gives {name: "a", _id:
            // 5}.
            idValue = map.get(context.getPrimaryKey().getName());//语句级主键
        } catch (NullPointerException e) {
            idValue = map.get("id");//对象的主键
            if (idValue != null) {//id类属性
                document.remove("id");
            } else {
                idValue = map.get("_id");//mongodb主键
            }
        }
        // A missing key value yields a fresh ObjectId as a hex string rather than an ObjectId
        // instance.
        document.append("_id", idValue == null ? new ObjectId().toString() : idValue);
        return document;
    }

    Document entityToDocument(Object entity, ChannelContext context) {
        Document document = new Document();

        /*set template data*/
        List<String> commonFields = context.getCommonFields();
        for (String field : commonFields) {
            // Field values are read reflectively by name, so each common field must exist on the
            // entity.
            Object object = Reflect.getInject(entity, field);
            if (Validate.isEnum(object)) {
                document.put(field, object.toString());
            } else {
                document.put(field, object);
            }
        }

        /*delete primary key*/
        if (context.getQueryType() == QueryType.insert && context.getPrimaryKey() != null) {
            document.remove(context.getPrimaryKey().getName());
        }

        if (Reflect.hasAnnotation(getClass(), NoInsert.class))
            document.append("_id", new ObjectId().toString());

        /*set primary key*/
        Object idValue = context.getPrimaryKey() != null ?
                Reflect.getInject(entity, context.getPrimaryKey().getName()) : null;//语句级主键
        // append replaces any _id already put, so the primary key's value, or a new ObjectId
        // string when it is null or there is no key, is what gets stored.
        document.append("_id", idValue == null ? new ObjectId().toString() : idValue);

        return document;
    }
}
