/*
 * Turns the data held in a ChannelContext into MongoDB update operations, checking maps, single
 * map, entities and single entity in that order. Each item in a list becomes an UpdateOneModel.
 * That model matches on _id equal to the item's primary key value, or for entities on the column
 * that updateBy names, and applies $set with the item's converted document. A single map or
 * entity goes through objectToUpdate instead, and the result is stored as one update. With no
 * source at all, the node throws.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mhdt.toolkit.Reflect;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOneModel;

import java.util.List;
import java.util.stream.Collectors;

import online.pritalia.unabo.UnaboQueryException;
import online.pritalia.unabo.template.jpa.JPA;

import org.bson.Document;
import org.bson.conversions.Bson;

public class ToUpdatePipeline implements PipelineNode {
    @Override
    public Object handel(ChannelContext context, Object message) {
        if (context.getMaps() != null) {
            // A primary key is required here; if it is null, the getName call inside the mapping
            // throws NullPointerException.
            JPA.PrimaryKey primaryKey = context.getPrimaryKey();
            List<UpdateOneModel<Document>> collect = context.getMaps().stream()
                    .map(mapper -> {
                        // The filter compares _id with the map's value under the primary key name,
                        // so a map lacking that key matches only documents whose _id is null.
                        Bson pk = Filters.eq("_id", mapper.get(primaryKey.getName()));
                        Document document = objectToDocument(mapper, context);
                        return new UpdateOneModel<Document>(
                                pk,
                                new Document("$set", document)
                        );
                    })
                    .collect(Collectors.toList());
            context.setUpdates(collect);
        } else if (context.getMap() != null) {
            context.setUpdate(objectToUpdate(context.getMap(), context));
        } else if (context.getEntities() != null) {
            context.setUpdates(
                    context.getEntities().stream()
                            .map(mapper -> {
                                JPA.PrimaryKey primaryKey = context.getPrimaryKey();
                                // The class's own key is stored as _id; a column named through
                                // updateBy is matched under its own name. Keys of any type match.
                                JPA.PrimaryKey id = JPA.getId(mapper.getClass());
                                String key = id != null && id.getName().equals(primaryKey.getName()) ? "_id" : primaryKey.getName();
                                Bson pk = Filters.eq(key, Reflect.getInject(mapper, primaryKey.getName()));
                                Document document = objectToDocument(mapper, context);
                                return new UpdateOneModel<Document>(
                                        pk,
                                        new Document("$set", document)
                                );
                            })
                            .collect(Collectors.toList())
            );
        } else if (context.getEntity() != null) {
            context.setUpdate(objectToUpdate(context.getEntity(), context));
        } else {
            throw new UnaboQueryException("There are no operational entity(entities) or map(maps)");
        }
        return null;
    }
}
