/*
 * Turns the primary key into the query filter when no explicit conditions exist, reading the key
 * from the context's map or entity.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mhdt.toolkit.Reflect;
import com.mongodb.client.model.Filters;

import online.pritalia.unabo.template.jpa.JPA;

public class PrimaryKeyAsFilterPipeline implements PipelineNode {
    @Override
    public Object handel(ChannelContext context, Object message) {
        // Explicit conditions leave the filter untouched. A key named id maps to _id, and with
        // neither map nor entity nothing changes; the method always returns null.
        if (!context.getConditions().isEmpty()) return null;
        if (context.getMap() != null) {
            JPA.PrimaryKey primaryKey = context.getPrimaryKey();
            Object value = context.getMap().get(primaryKey.getName());
            context.setFilter(Filters.eq(primaryKey.getName().equals("id") ? "_id" : primaryKey.getName(), value));
        } else if (context.getEntity() != null) {
            JPA.PrimaryKey primaryKey = context.getPrimaryKey();
            context.setFilter(Filters.eq(primaryKey.getName().equals("id") ? "_id" : primaryKey.getName(),
                    Reflect.getInject(context.getEntity(), primaryKey.getName())));
        }
        return null;
    }
}
