/*
 * Wraps one MongoClient built from a ConfigurationNosql and exposes database, collection, CRUD,
 * table, view, column, index and status operations on it. Almost every write first asks
 * TransactionManager for the transaction tied to this client. When one exists, it passes that
 * transaction's session to the driver call so the operation joins it; otherwise the call runs
 * without a session. Transactions follow the order bindTransaction, openSession, the writes, then
 * commit or rollback, and each of those last two closes the transaction. The schema field keeps
 * the configured database name, while most methods take the database name as an argument.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mhdt.degist.Validate;
import com.mhdt.toolkit.Assert;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoCredential;
import com.mongodb.MongoNamespace;
import com.mongodb.ServerAddress;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.MapReduceIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.SocketSettings;
import com.mongodb.event.CommandFailedEvent;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;
import com.mongodb.event.CommandSucceededEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Data;

import online.pritalia.unabo.nosql.ConfigurationNosql;
import online.pritalia.unabo.nosql.mongodb.transaction.Transaction;
import online.pritalia.unabo.nosql.mongodb.transaction.TransactionFactory;
import online.pritalia.unabo.nosql.mongodb.transaction.TransactionManager;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;

@Data
public class MongoDBTemplate {
    /**
     * Created once in the constructor and shared by every operation; it is also the key under
     * which the current transaction is stored and looked up.
     */
    private MongoClient mongoClient = null;

    private String schema;

    /**
     * openSession hands whatever is bound here to TransactionManager, so bindTransaction has to be
     * called first.
     */
    TransactionFactory transactionFactory;

    public void bindTransaction(TransactionFactory transactionFactory) {
        this.transactionFactory = transactionFactory;
    }

    /**
     * Opens a transaction keyed by mongoClient; every later write method finds it through
     * TransactionManager.getTransaction and runs inside its session.
     */
    public void openSession() {
        TransactionManager.openSession(transactionFactory,mongoClient);
    }

    /**
     * The assertion fails when no transaction was opened for this client; after a successful
     * commit the transaction is closed, so later writes run without a session again.
     */
    public void commit() {
        Transaction transaction = TransactionManager.getTransaction(mongoClient);
        Assert.notNull(transaction, "transaction is null");
        transaction.commit();
        TransactionManager.closeTransaction(mongoClient);
    }
    /**
     * Same lookup, assertion and close as commit, but the transaction's writes are discarded.
     */
    public void rollback() {
        Transaction transaction = TransactionManager.getTransaction(mongoClient);
        Assert.notNull(transaction, "transaction is null");
        transaction.rollback();
        TransactionManager.closeTransaction(mongoClient);
    }

    public MongoDBTemplate(ConfigurationNosql configurationNosql, CommandListener listener) {
        schema = configurationNosql.getSchema();
        MongoClientSettings.Builder setting = MongoClientSettings.builder();
        // Credentials are added only when both username and password are non-empty; otherwise the
        // client connects without authentication.
        if (!Validate.isNullOrEmpty(configurationNosql.getUsername())
                && !Validate.isNullOrEmpty(configurationNosql.getPassword())) {
            // The configured schema doubles as the authentication database, so the user is looked
            // up there.
            MongoCredential credential = MongoCredential.createCredential(configurationNosql.getUsername(), 
            		configurationNosql.getSchema(),
                    configurationNosql.getPassword().toCharArray());
            setting.credential(credential);
        }
        // Pool keeps 10 to 100 connections, drops idle ones after one minute and retires any
        // connection after ten minutes; server selection gives up after three seconds, connecting
        // after ten and reads after thirty.
        MongoClientSettings settings = setting.applyToConnectionPoolSettings((ConnectionPoolSettings.Builder build) -> {
            build.minSize(10);
            build.maxSize(100);
            build.maxConnectionIdleTime(1, TimeUnit.MINUTES);
            build.maxConnectionLifeTime(10, TimeUnit.MINUTES);
        })
        .applyToClusterSettings((ClusterSettings.Builder build) -> {
            build.serverSelectionTimeout(3, TimeUnit.SECONDS);
        })
        .applyToSocketSettings((SocketSettings.Builder build) -> {
            build.connectTimeout(10, TimeUnit.SECONDS);
            build.readTimeout(30, TimeUnit.SECONDS);
        })
        .applyToClusterSettings((builder) -> {
            // Points the client at the single configured host and port; this second
            // applyToClusterSettings call works on the same cluster builder, so the earlier
            // selection timeout is kept. Further down, retryable writes are turned off, the
            // default listener stands in for a null one, and the POJO registry is installed.
            builder.hosts(Collections.singletonList(
                    new ServerAddress(
                    		configurationNosql.getIp(), 
                    		configurationNosql.getPort())));
        })
        .retryWrites(false)
        .addCommandListener(listener == null ? defaultListener(configurationNosql.isShowLog()) : listener)
        .codecRegistry(pojoCodecRegistry())
        .build();

        mongoClient = MongoClients.create(settings);
    }

    /**
     * showLog only gates the detail lines for started and succeeded commands; failures are
     * printed regardless, and commandStarted prints its marker line even when logging is off.
     */
    private CommandListener defaultListener(boolean showLog) {
        return new CommandListener() {
            @Override
            public void commandSucceeded(CommandSucceededEvent event) {
                if (showLog)
                    System.out.println(String.format("Successfully executed command '%s' with id %s on connection '%s' to server '%s'\r\n",
                            event.getCommandName(),
                            event.getRequestId(),
                            event.getConnectionDescription().getConnectionId(),
                            event.getConnectionDescription().getServerAddress()));
            }

            @Override
            public void commandStarted(CommandStartedEvent event) {
                System.out.println("commandStarted");
                if (showLog)
                    System.out.println(String.format("send command :%s", event.getCommand()));
            }

            @Override
            public void commandFailed(CommandFailedEvent event) {
                System.out.println(String.format("Failed execution of command '%s' with id %s on connection '%s' to server '%s' with exception '%s'",
                        event.getCommandName(),
                        event.getRequestId(),
                        event.getConnectionDescription().getConnectionId(),
                        event.getConnectionDescription().getServerAddress(),
                        event.getThrowable()));
            }
        };
    }



    /**
     * Default codecs come first so driver-known types such as Document resolve before the
     * automatic POJO provider, which builds a codec for any other class on demand; insert and
     * replaceOne rely on this to encode arbitrary entity classes.
     */
    private CodecRegistry pojoCodecRegistry() {
        CodecRegistry fromProviders = CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build());
        return CodecRegistries.fromRegistries(MongoClientSettings.getDefaultCodecRegistry(),
                fromProviders);
    }

    public List<String> getDatabaseNames() {
        List<String> databaseNames = new ArrayList<>();
        // Iterating runs listDatabases on the server and copies every name into a new list.
        for (String databaseName : mongoClient.listDatabaseNames()) {
            databaseNames.add(databaseName);
        }
        return databaseNames;
    }

    public final MongoDatabase getDatabase(String databaseName) {
        // Rejects a null or empty name before reaching the driver; every collection lookup and
        // command in this class goes through here.
        Assert.notNullOrEmpty(databaseName, "databaseName is null or empty");
        return mongoClient.getDatabase(databaseName);
    }

    public final MongoCollection<Document> getCollection(String databaseName, String collectionName) {
        return getDatabase(databaseName).getCollection(collectionName);
    }

    public final <T> MongoCollection<T> getCollection(String databaseName, String collectionName, Class<T> cls) {
        return getDatabase(databaseName).getCollection(collectionName, cls);
    }

    /**
     * Runs an arbitrary command document against the database and returns the server's reply,
     * without a session.
     */
    public Document exeCommond(String databaseName, Bson bson) {
        return getDatabase(databaseName).runCommand(bson);
    }

    public <T> void insert(String databaseName, String collectionName, T t) {
        // The collection is typed by t's runtime class so the POJO registry can encode it; a null
        // t fails here at getClass.
        MongoCollection<T> collection = getCollection(databaseName, collectionName, (Class<T>) t.getClass());
        Transaction transaction = TransactionManager.getTransaction(mongoClient);
        if (transaction != null) {
            collection.insertOne(transaction.getSession(), t);
        } else {
            collection.insertOne(t);
        }
    }

    public <T> BulkWriteResult batchInsert(String databaseName, String collectionName, List<InsertOneModel<T>> list) {
        // All models are sent in a single bulkWrite call, inside the transaction session when one
        // is open. The first model's document class types the collection, so entities are encoded
        // by their own codec; an empty list throws here.
        MongoCollection<T> collection = getCollection(databaseName, collectionName, (Class<T>) list.get(0).getDocument().getClass());
        Transaction transaction = TransactionManager.getTransaction(mongoClient);
        if (transaction != null) {
            return collection.bulkWrite(transaction.getSession(), list);
        }
        return collection.bulkWrite(list);
    }

    public <T> UpdateResult update(String databaseName, String collectionName, Bson filter, Bson update) {
        // Uses updateMany, so every document matching filter is changed, not only the first.
        MongoCollection<T> collection = (MongoCollection<T>) getCollection(databaseName, collectionName);
        Transaction transaction = TransactionManager.getTransaction(mongoClient);
        if (transaction != null) {
            return collection.updateMany(transaction.getSession(), filter, update);
        }
        return collection.updateMany(filter, update);
    }

    public <T> BulkWriteResult batchUpdate(String databaseName, String collectionName, List<UpdateOneModel<T>> list) {
        // Each UpdateOneModel carries its own filter and update; the whole list goes to the server
        // in one bulkWrite.
        MongoCollection<T> collection = (MongoCollection<T>) getCollection(databaseName, collectionName);
        Transaction transaction = TransactionManager.getTransaction(mongoClient);
        if (transaction != null) {
            return collection.bulkWrite(transaction.getSession(), list);
        }
        return collection.bulkWrite(list);
    }

    public <T> UpdateResult replaceOne(String databaseName, String collectionName, Bson filter, T t) {
        // Replaces the first document matching filter with t, encoded through t's runtime class;
        // no upsert option is set.
        MongoCollection<T> collection = this.getCollection(databaseName, collectionName, (Class<T>) t.getClass());
        Transaction transaction = TransactionManager.getTransaction(mongoClient);
        if (transaction != null) {
            return collection.replaceOne(transaction.getSession(), filter, t);
        }

        return collection.replaceOne(filter, t);
    }

    public <T> List<UpdateResult> replaceMany(String databaseName, String collectionName, List<Bson> filters, List<T> list) {
        // The first element's class types the collection, so an empty list throws here. filters
        // and list pair by index, so list must be at least as long as filters: filters.get(i)
        // selects the document replaced by list.get(i). Each pair is one round trip, and the
        // results come back in the same order.
        MongoCollection<T> collection = this.getCollection(databaseName, collectionName, (Class<T>) list.get(0).getClass());
        List<UpdateResult> updateResults = new ArrayList<>();
        Transaction transaction = TransactionManager.getTransaction(mongoClient);
        if (transaction != null) {
            for (int i = 0; i < filters.size(); i++) {
                updateResults.add(collection.replaceOne(transaction.getSession(), filters.get(i), list.get(i)));
            }
        } else {
            for (int i = 0; i < filters.size(); i++) {
                updateResults.add(collection.replaceOne(filters.get(i), list.get(i)));
            }
        }

        return updateResults;
    }

    /**
     * Removes every document matching filter; an empty filter document removes them all.
     */
    public DeleteResult delete(String schema, String tableName, Bson filter) {
        MongoCollection<Document> collection = getCollection(schema, tableName);
        Transaction transaction = TransactionManager.getTransaction(mongoClient);
        if (transaction != null) {
            return collection.deleteMany(transaction.getSession(), filter);
        } else {
            return collection.deleteMany(filter);
        }
    }

    static final String[] exceptTables = {"fs.chunks", "snapshot", ".chunks", ".files"};

    public List<String> getTableNames(String schema) {
        List<String> tableNames = new ArrayList<>();
        getDatabase(schema).listCollections().iterator().forEachRemaining((Document item) -> {
            // listCollections reports both collections and views, and only type collection is
            // kept. Names containing .chunks, .files or .views are dropped, which excludes GridFS
            // buckets such as fs.chunks and fs.files.
            if (item.getString("type").equals("collection")) {
                if (!item.getString("name").contains(".chunks") && !item.getString("name").contains(".files") && !item.getString("name").contains(".views")) {
                    tableNames.add(item.getString("name"));
                }
            }
        });
        return tableNames;
    }

    /**
     * Counterpart of getTableNames that keeps only views; getColumns uses it to tell a view from a
     * collection.
     */
    public List<String> getViews(String schema) {
        List<String> tableNames = new ArrayList<>();
        getDatabase(schema).listCollections().iterator().forEachRemaining((Document item) -> {
            if (item.getString("type").equals("view")) {
                tableNames.add(item.getString("name"));
            }
        });
        return tableNames;
    }

    public List<Document> tableStatus(String schema) {
        return getTableNames(schema).stream().map((tableName) -> {
            Document document = new Document();
            document.put("Name", tableName);
            // One collStats command per collection, so cost grows with the number of collections;
            // selected statistics are copied under readable labels exactly as the server reports
            // them.
            Document stats = getDatabase(schema).runCommand(new Document("collStats", tableName));
            document.put("Number of Documents", stats.get("count"));
            document.put("Capped", stats.get("capped"));
            document.put("Total Size in Memory", stats.get("size"));
            document.put("Average Size of Objects", stats.get("avgObjSize"));
            document.put("Storage Size", stats.get("storageSize"));
            document.put("Number of Indexes", stats.get("nindexes"));
            document.put("Total Size of Indexes", stats.get("totalIndexSize"));
            return document;
        }).collect(Collectors.toList());
    }

    public List<Document> viewStatus(String schema) {
        List<Document> list = new ArrayList<>();
        // Returns the whole listCollections entry for each view rather than just its name.
        getDatabase(schema).listCollections().iterator().forEachRemaining((Document item) -> {
            if (item.getString("type").equals("view")) {
                list.add(item);
            }
        });
        return list;
    }

    public int clear(String schema, String tableName) {
        // Deletes every document through an empty filter and does not look up a transaction; the
        // long count is narrowed to int.
        DeleteResult deleteResult = this.getCollection(schema, tableName).deleteMany(new Document());
        return (int) deleteResult.getDeletedCount();
    }

    /**
     * The server allows no drop inside a transaction, so it runs outside any open one.
     */
    public void drop(String schema, String tableName) {
        this.getCollection(schema, tableName).drop();
    }

    /**
     * Like drop, a rename runs outside any open transaction, which the server would refuse it in.
     */
    public void rename(String schema, String tableName, String newName) {
        // The target namespace reuses schema, so the collection keeps its database and only its
        // name changes.
        this.getCollection(schema, tableName)
                .renameCollection(new MongoNamespace(schema, newName));
    }

    public List<String> getColumns(String schema, String tableName) {
        MongoCollection<Document> mongoCollection = getCollection(schema, tableName);
        // Map emits every top-level key of every document and reduce keeps null, so each output's
        // _id is one distinct field name across the whole collection. This scans every document;
        // for example, documents {a, b} and {b, c} yield _id, a, b and c.
        MapReduceIterable<Document> mapReduce = mongoCollection.mapReduce(
                "function() {\r\n"
                        + "      for (var myKey in this) { emit(myKey, null); }\r\n"
                        + "   }",
                "function(myKey, s) { return null; }");

        List<String> list = new ArrayList<>();
        try {
            mapReduce.forEach((item) -> {
                list.add(item.getString("_id"));
            });
        } catch (MongoCommandException e) {
            // mapReduce fails on views; use the keys of the first document instead
            if (list.isEmpty()) {
                // The fallback applies only when nothing was collected and tableName is a view;
                // any other command failure returns whatever list holds.
                List<String> views = getViews(schema);
                if (views.contains(tableName)) {
                    // Only one document's keys are used, so fields absent from it are not
                    // reported; an empty view leaves the empty list.
                    Document first = mongoCollection.find().limit(1).first();
                    if (first != null) {
                        return new ArrayList<>(first.keySet());
                    }
                }
            }
        }
        return list;
    }

    public void dropColumn(String databaseName, String tableName, String column) {
        // Unsets column in every document through the empty filter; upsert stays off, so no
        // document is created.
        UpdateOptions updateOptions = new UpdateOptions();
        updateOptions.upsert(false);
        Transaction transaction = TransactionManager.getTransaction(mongoClient);
        if (transaction != null) {
            this.getCollection(databaseName, tableName).updateMany(transaction.getSession(), new Document(), new Document("$unset", new Document(column, "")), updateOptions);
        } else {
            this.getCollection(databaseName, tableName).updateMany(new Document(), new Document("$unset", new Document(column, "")), updateOptions);
        }
    }

    public void createUniqueIndex(String databaseName, String tableName, String column) {
        Transaction transaction = TransactionManager.getTransaction(mongoClient);
        // The partial filter restricts the index to documents that have the field, so uniqueness
        // holds only among them and any number of documents without it can coexist. The index is
        // named after the column, which is the name dropIndex passes.
        Bson partialFilter = Filters.exists(column);
        if (transaction != null) {
            this.getCollection(databaseName, tableName).createIndex(transaction.getSession(),
                    Indexes.ascending(column), new IndexOptions().partialFilterExpression(partialFilter).unique(true).name(column));
        } else {
            this.getCollection(databaseName, tableName).createIndex(
                    Indexes.ascending(column), new IndexOptions().partialFilterExpression(partialFilter).unique(true).name(column));
        }

    }

    public void dropIndex(String databaseName, String tableName, String column) {
        // column is used as the index name, matching the name createUniqueIndex gives the index.
        // Like drop, it runs outside any open transaction, which the server would refuse it in.
        this.getCollection(databaseName, tableName).dropIndex(column);
    }

}
