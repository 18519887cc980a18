/*
 * Stand-in for a MongoDB server, which can't be installed here: mongo-java-server with its memory
 * backend on 127.0.0.1, port 27017 or the port given as the first argument (0 picks a free one).
 * Data lives only while it runs. It has no sessions or transactions, views, $text, mapReduce or
 * $toString in find projections.
 */
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) {
        MongoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
    }
}
