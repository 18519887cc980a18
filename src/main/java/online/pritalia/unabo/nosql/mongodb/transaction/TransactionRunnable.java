/*
 * Callback for work whose run may throw any exception, unlike Runnable.
 */
package online.pritalia.unabo.nosql.mongodb.transaction;

public interface TransactionRunnable {
    void run() throws Exception;
}
