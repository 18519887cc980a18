/*
 * Answers metadata questions about the MongoDB deployment: database names, collection and view
 * names, their status documents and a table's columns. Each call is delegated to the template held
 * by the manager given at construction. The existence checks fetch the full name list on every
 * call and compare with equals, so matching is exact and case-sensitive.
 */
package online.pritalia.unabo.nosql.mongodb;

import java.util.List;

import online.pritalia.unabo.nosql.DataInfomation;
import online.pritalia.unabo.nosql.Manager;

import org.bson.Document;

public class SimpleDataInfomation implements DataInfomation {
    /**
     * The template is fetched from the manager on every call rather than kept here.
     */
    private Manager<MongoDBTemplate> manager;

    public SimpleDataInfomation(Manager<MongoDBTemplate> manager) {
        this.manager = manager;
    }

    @Override
    public List<String> databaseNames() {
        return manager.getTemplate().getDatabaseNames();
    }

    @Override
    public List<String> tablesNames(String schema) {
        return manager.getTemplate().getTableNames(schema);
    }

    @Override
    public List<Document> tableStatus(String schema) {
        return manager.getTemplate().tableStatus(schema);
    }

    @Override
    public List<String> views(String schema) {
        return manager.getTemplate().getViews(schema);
    }

    @Override
    public List<Document> viewStatus(String schema) {
        return manager.getTemplate().viewStatus(schema);
    }

    @Override
    public boolean isTableExist(String schema, String table) {
        return manager.getTemplate().getTableNames(schema).stream().anyMatch(match -> match.equals(table));
    }

    @Override
    public boolean isViewExist(String schema, String table) {
        // Checks only view names; a regular collection with the same name returns false here.
        return manager.getTemplate().getViews(schema).stream().anyMatch(match -> match.equals(table));
    }

    @Override
    public List<String> columns(String schema, String table) {
        return manager.getTemplate().getColumns(schema, table);
    }
}
