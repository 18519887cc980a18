/*
 * Read-only metadata queries against the NoSQL server: database, table and view names, status
 * documents for tables and views, existence checks, and a table's column names.
 */
package online.pritalia.unabo.nosql;

import java.util.List;

import org.bson.Document;

public interface DataInfomation {

    List<String> databaseNames();

    List<String> tablesNames(String databaseName);

    List<Document> tableStatus(String databaseName);

    List<String> views(String databaseName);

    List<Document> viewStatus(String databaseName);

    boolean isTableExist(String databaseName, String tableName);

    boolean isViewExist(String databaseName, String viewName);

    List<String> columns(String databaseName, String tableName);
}
