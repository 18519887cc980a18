/*
 * Thin Transaction over a single ClientSession. Commit and rollback delegate to committing or
 * aborting the session's transaction, and rollback also logs a line. Close ends the session
 * itself, so the object cannot be reused afterwards.
 */
package online.pritalia.unabo.nosql.mongodb.transaction;

import com.mhdt.Console;
import com.mongodb.client.ClientSession;

public class SimpleMongoDBTransaction implements Transaction {
    private final ClientSession session;

    public SimpleMongoDBTransaction(ClientSession clientSession) {
        this.session = clientSession;
    }

    @Override
    public ClientSession getSession() {
        return session;
    }

    @Override
    public void commit() {
        session.commitTransaction();
    }

    @Override
    public void rollback() {
        Console.log("session.abortTransaction()");
        session.abortTransaction();
    }

    @Override
    public void close() {
        session.close();
    }
}
