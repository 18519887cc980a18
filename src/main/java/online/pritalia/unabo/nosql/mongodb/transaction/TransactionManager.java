/*
 * Keeps at most one open transaction per thread for each MongoClient, using a static map of
 * thread-locals. openSession starts a session and transaction only when the current thread has
 * none bound. getTransaction creates a client's thread-local entry lazily. closeTransaction closes
 * the session and unbinds it, so the next openSession starts fresh.
 */
package online.pritalia.unabo.nosql.mongodb.transaction;

import com.mongodb.TransactionOptions;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class TransactionManager {
    private static final Map<MongoClient, ThreadLocal<Transaction>> threadLocals = new ConcurrentHashMap<>();

    public static void openSession(TransactionFactory transactionFactory, MongoClient mongoClient) {
        if (threadLocals.get(mongoClient) != null && threadLocals.get(mongoClient).get() != null)
            return;

        // Called before creating a session so the client's thread-local entry exists when set runs
        // below.
        Transaction transaction = getTransaction(mongoClient);

        if (transaction == null && transactionFactory != null) {
            ClientSession clientSession = mongoClient.startSession();

            transaction = transactionFactory.newTransaction(clientSession);

            // The transaction starts with a 300-second maximum commit time before it is bound to
            // the thread.
            clientSession.startTransaction(TransactionOptions.builder().maxCommitTime(300L, TimeUnit.SECONDS).build());
            threadLocals.get(mongoClient).set(transaction);
        }
    }

    public static synchronized Transaction getTransaction(MongoClient mongoClient) {
        if (threadLocals.get(mongoClient) == null) {
            threadLocals.put(mongoClient, new ThreadLocal<>());
        }
        return threadLocals.get(mongoClient).get();
    }

    public static void closeTransaction(MongoClient mongoClient) {
        // Requires that openSession or getTransaction already ran for this client, since the map
        // entry is not created here.
        Transaction transaction = threadLocals.get(mongoClient).get();
        if (transaction != null) {
            transaction.close();
            // Removing the binding lets this thread open a new transaction on the same client
            // later.
            threadLocals.get(mongoClient).remove();
        }
    }
}
