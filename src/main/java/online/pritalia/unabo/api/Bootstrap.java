/*
 * Entry point to one SQL data source: statements with their values, and the manager that holds
 * the template they run on.
 */
package online.pritalia.unabo.api;

import online.pritalia.unabo.sql.QuerySql;
import online.pritalia.unabo.template.SqlTemplate;

public interface Bootstrap {

    QuerySql createSQL(String sql, Object... params);

    Manager manager();

    interface Manager {
        SqlTemplate getTemplate();
    }
}
