/*
 * Default factory: each call wraps the given session in a new SimpleMongoDBTransaction.
 */
package online.pritalia.unabo.nosql.mongodb.transaction;

import com.mongodb.client.ClientSession;

public class MongoDBTransactionFactory implements TransactionFactory{
    @Override
    public Transaction newTransaction(ClientSession session) {
        return new SimpleMongoDBTransaction(session);
    }
}
