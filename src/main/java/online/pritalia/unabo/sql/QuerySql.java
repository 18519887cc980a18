/*
 * One SQL statement with its values, run as an update or as a query for rows.
 */
package online.pritalia.unabo.sql;

import java.util.List;
import java.util.Map;

import online.pritalia.unabo.template.SqlTemplate;

public class QuerySql {

    private final SqlTemplate template;
    private final String sql;
    private final Object[] params;

    public QuerySql(SqlTemplate template, String sql, Object[] params) {
        this.template = template;
        this.sql = sql;
        this.params = params;
    }

    public int update() {
        return template.update(sql, params);
    }

    public List<Map<String, Object>> maps() {
        return template.query(sql, params);
    }
}
