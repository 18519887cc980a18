/*
 * Field lists the pipelines work from: an entity class's instance fields, cached per class, and a
 * table's columns as the server reports them.
 */
package online.pritalia.unabo.sql;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import online.pritalia.unabo.nosql.mongodb.ChannelContext;

public class RuntimeCache {

    private static final Map<Class<?>, List<Field>> fields = new ConcurrentHashMap<>();

    /**
     * Non-static fields of the class and its superclasses, the class's own first.
     */
    public static List<Field> getFields(Class<?> cls) {
        return fields.computeIfAbsent(cls, key -> {
            List<Field> list = new ArrayList<>();
            for (Class<?> c = key; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        list.add(field);
                    }
                }
            }
            return list;
        });
    }

    /**
     * A new list each call, so the caller may remove from it.
     */
    public static List<String> getTableFields(ChannelContext context) {
        return new ArrayList<>(context.getManager().getTemplate().getColumns(context.getSchema(), context.getTableName()));
    }
}
