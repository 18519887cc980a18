/*
 * The SQL bootstrap: every statement it creates runs on its one template.
 */
package online.pritalia.unabo.sql;

import online.pritalia.unabo.api.Bootstrap;
import online.pritalia.unabo.template.SqlTemplate;

public class BootstrapSql implements Bootstrap {

    private final SqlTemplate template;

    public BootstrapSql(SqlTemplate template) {
        this.template = template;
    }

    @Override
    public QuerySql createSQL(String sql, Object... params) {
        return new QuerySql(template, sql, params);
    }

    @Override
    public Manager manager() {
        return () -> template;
    }
}
