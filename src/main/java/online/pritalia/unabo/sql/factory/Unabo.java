/*
 * Loads bootstraps by id: SQL ones over a Druid pool built from the settings the consumer fills,
 * cached here the way Container caches NoSQL ones, which loadNosql hands on to. Also reads an
 * entity class's table name and schema.
 */
package online.pritalia.unabo.sql.factory;

import com.alibaba.druid.pool.DruidDataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import online.pritalia.unabo.api.Bootstrap;
import online.pritalia.unabo.api.structure.Configuration;
import online.pritalia.unabo.nosql.ConfigurationNosql;
import online.pritalia.unabo.nosql.Container;
import online.pritalia.unabo.sql.BootstrapSql;
import online.pritalia.unabo.template.SqlTemplate;
import online.pritalia.unabo.template.jpa.Table;

public class Unabo {

    /**
     * Like Container's map, bootstraps without an id are never stored.
     */
    static final Map<Object, Bootstrap> exists = new ConcurrentHashMap<>();

    /**
     * For a cached id the consumer is not run.
     */
    public static Bootstrap load(Object id, Consumer<Configuration> configuration) {
        if (null != id && exists.containsKey(id)) {
            return exists.get(id);
        }
        Configuration config = new Configuration();
        configuration.accept(config);
        // Druid is the only pool kind.
        DruidDataSource dataSource = new DruidDataSource();
        if (config.getDriverOption() != null) {
            dataSource.setDriverClassName(config.getDriverOption().getDriverClassName());
        }
        dataSource.setUrl(config.getUrl());
        dataSource.setUsername(config.getUsername());
        dataSource.setPassword(config.getPassword());
        dataSource.setMaxActive(config.getMaxActive());
        dataSource.setValidationQuery(config.getValidationQuery());
        dataSource.setRemoveAbandoned(config.isRemoveAbandoned());
        Bootstrap bootstrap = new BootstrapSql(new SqlTemplate(dataSource, config));
        if (id != null) exists.put(id, bootstrap);
        return bootstrap;
    }

    public static online.pritalia.unabo.nosql.Bootstrap loadNosql(Object id, Consumer<ConfigurationNosql> configuration) {
        return new Container().load(id, configuration);
    }

    /**
     * The schema named by the class's Table annotation, or null.
     */
    public static String schema(Class<?> cls) {
        Table table = cls.getAnnotation(Table.class);
        return table == null ? null : table.schema();
    }

    public static String tableNameByClass(Class<?> cls) {
        Table table = cls.getAnnotation(Table.class);
        return table == null || table.name().isEmpty() ? cls.getSimpleName() : table.name();
    }
}
