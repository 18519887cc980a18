/*
 * Runs a mapper method's SQL on a SQL bootstrap. The SQL is the value of the method's Select,
 * Insert, Update or Delete annotation, and its ? placeholders take the arguments in order. A
 * Select (any annotation carrying Sql) returns the rows as maps for a List, the first row for a
 * Map, else the first column of the first row; the others return the update count.
 */
package online.pritalia.unabo.extend.mapper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import online.pritalia.unabo.UnaboQueryException;
import online.pritalia.unabo.api.Bootstrap;
import online.pritalia.unabo.extend.mapper.enums.Sql;
import online.pritalia.unabo.extend.mapper.enums.Update;
import online.pritalia.unabo.sql.QuerySql;

import org.springframework.core.annotation.AnnotationUtils;

public class SqlProxyHandel implements ProxyHandel {

    private final Bootstrap bootstrap;

    public SqlProxyHandel(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public Object process(Method method, Object[] args) {
        for (Annotation annotation : method.getAnnotations()) {
            Class<? extends Annotation> type = annotation.annotationType();
            boolean select = type.isAnnotationPresent(Sql.class);
            if (!select && type != Update.class && !type.isAnnotationPresent(Update.class)) {
                continue;
            }
            QuerySql sql = bootstrap.createSQL((String) AnnotationUtils.getValue(annotation), args == null ? new Object[0] : args);
            if (!select) {
                return sql.update();
            }
            List<Map<String, Object>> rows = sql.maps();
            if (List.class.isAssignableFrom(method.getReturnType())) {
                return rows;
            }
            if (rows.isEmpty()) {
                return null;
            }
            return Map.class.isAssignableFrom(method.getReturnType()) ? rows.get(0) : rows.get(0).values().iterator().next();
        }
        throw new UnaboQueryException("No @Select, @Insert, @Update or @Delete on " + method);
    }
}
