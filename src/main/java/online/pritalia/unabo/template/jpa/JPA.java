/*
 * Finds an entity class's primary key: the field marked Id, else the field named id.
 */
package online.pritalia.unabo.template.jpa;

import java.lang.reflect.Field;

import lombok.AllArgsConstructor;
import lombok.Data;

import online.pritalia.unabo.sql.RuntimeCache;

public class JPA {

    /**
     * Null when the class has neither an Id field nor a field named id.
     */
    public static PrimaryKey getId(Class<?> cls) {
        PrimaryKey named = null;
        for (Field field : RuntimeCache.getFields(cls)) {
            if (field.isAnnotationPresent(Id.class)) {
                return new PrimaryKey(field);
            }
            if (field.getName().equals("id")) {
                named = new PrimaryKey(field);
            }
        }
        return named;
    }

    @Data
    @AllArgsConstructor
    public static class PrimaryKey {

        private String name;

        private Object value;

        public PrimaryKey(Field field) {
            this(field.getName(), null);
        }
    }
}
