/*
 * Pairs a client session with commit, rollback and close operations.
 */
package online.pritalia.unabo.nosql.mongodb.transaction;

import com.mongodb.client.ClientSession;

public interface Transaction {
    ClientSession getSession();

    void commit();

    void rollback();

    void close();
}
