/*
 * Creates a Transaction around a client session the caller supplies.
 */
package online.pritalia.unabo.nosql.mongodb.transaction;

import com.mongodb.client.ClientSession;

public interface TransactionFactory {
    Transaction newTransaction(ClientSession session);
}
