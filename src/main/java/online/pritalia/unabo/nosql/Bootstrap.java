/*
 * Entry point to one NoSQL data source. It hands out builders for map-based, entity-based, table,
 * aggregate and pipeline operations, plus a manager, metadata queries and session control.
 */
package online.pritalia.unabo.nosql;

import java.util.Collection;
import java.util.Map;

import online.pritalia.unabo.nosql.mongodb.transaction.TransactionRunnable;

public interface Bootstrap extends AutoCloseable {

    <T extends Map<String, Object>> QueryMap queryMap(String tableName, T dataMap);

    <T extends Map<String, Object>> QueryMap queryMap(String tableName, Collection<T> dataMaps);

    <T> QueryEntity query(Collection<T> entities);

    <T> QueryEntity query(T entity);

    QueryTable queryTable(String tableName);

    Aggregate aggregate(String tableName);

    QueryPipeline pipeline(String tableName);

    <T> QueryTable queryTable(Class<T> cls);

    <T> Manager<T> manager();

    DataInfomation dataInformation();

    void openSession();

    void commit();

    void rollback();

    String lastCommand();

    /**
     * This variant takes a callback and can throw whatever the callback or session handling
     * throws.
     */
    void openSession(TransactionRunnable transactionRunnable) throws Exception;

    /**
     * Redeclaring close without throws lets try-with-resources use a Bootstrap without catching
     * Exception.
     */
    @Override
    void close();
}
