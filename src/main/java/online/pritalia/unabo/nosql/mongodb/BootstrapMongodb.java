/*
 * Entry point for MongoDB access: it builds a manager around a template wired with a command
 * listener, then passes that manager to every query, aggregate, pipeline and information object it
 * creates. While the manager's log flag is on, the listener records each command's start time and
 * text in a per-thread map keyed by request id, prints the command and elapsed time on success,
 * and drops the entry on success or failure. Every started command's JSON is also stored in
 * Assembler's per-thread cache, which lastCommand reads back. Transactions go through the
 * template, and openSession(runnable) commits after the runnable or rolls back and rethrows.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.mhdt.degist.Validate;
import com.mhdt.toolkit.Assert;
import com.mhdt.toolkit.DateUtility;
import com.mongodb.event.CommandFailedEvent;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;
import com.mongodb.event.CommandSucceededEvent;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import online.pritalia.unabo.nosql.Aggregate;
import online.pritalia.unabo.nosql.Bootstrap;
import online.pritalia.unabo.nosql.ConfigurationNosql;
import online.pritalia.unabo.nosql.DataInfomation;
import online.pritalia.unabo.nosql.Manager;
import online.pritalia.unabo.nosql.QueryEntity;
import online.pritalia.unabo.nosql.QueryMap;
import online.pritalia.unabo.nosql.QueryPipeline;
import online.pritalia.unabo.nosql.QueryTable;
import online.pritalia.unabo.nosql.SimpleAggregate;
import online.pritalia.unabo.nosql.mongodb.transaction.TransactionRunnable;
import online.pritalia.unabo.sql.factory.Unabo;

import org.bson.Document;

public class BootstrapMongodb implements Bootstrap {
    Manager<MongoDBTemplate> manager;

    /**
     * The listener is built before manager is assigned, but it reads manager only when an event
     * fires, so it sees the finished field.
     */
    public BootstrapMongodb(ConfigurationNosql configurationMongodb) {
        CommandListener defaultListener = getDefaultListener();
        this.manager = new SimpleManagerMongodb(configurationMongodb, new MongoDBTemplate(configurationMongodb, defaultListener));
    }

    public BootstrapMongodb(Object id, ConfigurationNosql configurationNosql) {
        this(configurationNosql);
        // The id set here appears in the header of each printed log entry.
        this.manager.setId(id);
    }

    @Override
    public void close() {

    }

    /**
     * Per-thread map from request id to a Document holding the start time and command text;
     * commandStarted adds entries, and success or failure removes them.
     */
    private static ThreadLocal<Map<Object, Object>> threadLocal = new ThreadLocal<>();
    DataInfomation dataInfomation;

    public Map<Object, Object> getThreadLocal() {
        if (BootstrapMongodb.threadLocal.get() == null) {
            BootstrapMongodb.threadLocal.set(new HashMap<>());
        }
        return BootstrapMongodb.threadLocal.get();
    }

    private CommandListener getDefaultListener() {
        return new CommandListener() {
            @Override
            public void commandStarted(CommandStartedEvent event) {
                if (BootstrapMongodb.this.manager.isShowLog()) {
                    Map<Object, Object> t = BootstrapMongodb.this.getThreadLocal();
                    Document requestBody = new Document().append("lastTime", System.currentTimeMillis());
                    String command = "";
                    // The JSON is parsed with field order kept, so the printed command follows the
                    // driver's order; the lsid field is removed before printing.
                    LinkedHashMap linkedHashMap = JSONObject.parseObject(event.getCommand().toJson(), LinkedHashMap.class, Feature.OrderedField);
                    linkedHashMap.remove("lsid");
                    String json = JSONObject.toJSONString(linkedHashMap);
                    // A command whose JSON is longer than 2000 characters, such as a large batch
                    // insert, is logged as a fixed placeholder; with logformat on, the JSON is
                    // pretty-printed.
                    if (json.length() > 2000) {
                        command = "Command [Long text] (Batch opration or command string length >2000)";
                    } else {
                        command = BootstrapMongodb.this.manager.isLogFormat() ? JSONObject.toJSONString(linkedHashMap, true) : json;
                    }
                    requestBody.append("command", command);
                    t.put(event.getRequestId(), requestBody);
                }
                // This runs whether or not logging is on, and stores the raw command JSON, lsid
                // included, as lastCommand for this thread.
                Assembler.instance().threadLocalPut("lastCommand",event.getCommand().toJson());
            }

            @Override
            public void commandSucceeded(CommandSucceededEvent event) {
                if (BootstrapMongodb.this.manager.isShowLog()) {
                    Document requestBody = (Document) BootstrapMongodb.this.getThreadLocal().get(event.getRequestId());
                    StringBuilder sb = new StringBuilder();
                    sb.append("\r\n");
                    sb.append(String.format("[%s][%s ：%s][%s][%s]", DateUtility.getNow("HH:mm:ss.SSS"), "bootstrapId", BootstrapMongodb.this.manager.getId(), Thread.currentThread().getName(), "mongodb"));
                    sb.append("\r\n");
                    sb.append(requestBody.getString("command"));
                    sb.append("\r\n");
                    sb.append("----------------------------------------------------------------------------------------------");
                    sb.append("\r\n");
                    // Elapsed milliseconds are divided by 1000f, so 1500 ms prints as Time: 1.5s.
                    sb.append(String.format("Time: %ss ", ((System.currentTimeMillis()) - requestBody.getLong("lastTime")) / 1000f));
                    System.out.println(sb.append("\r\n").toString());
                    // Removing the entry stops the per-thread map from growing as commands run.
                    BootstrapMongodb.this.getThreadLocal().remove(event.getRequestId());
                }
            }

            @Override
            public void commandFailed(CommandFailedEvent event) {
                if (BootstrapMongodb.this.manager.isShowLog()) {
                    BootstrapMongodb.this.getThreadLocal().remove(event.getRequestId());
                }
            }
        };
    }


    @Override
    public <T extends Map<String, Object>> QueryMap queryMap(String tableName, T map) {
        Assert.notNull(tableName, "TableName is null");
        Assert.state(map != null && !map.isEmpty(), "Map is null or empty");
        return new QueryMapMongodb(manager, tableName, map);
    }

    @Override
    public <T extends Map<String, Object>> QueryMap queryMap(String tableName, Collection<T> maps) {
        Assert.state(maps != null && !maps.isEmpty(), "Entrys is null or empty");
        return new QueryMapMongodb(manager, tableName, maps);
    }

    @Override
    public <T> QueryEntity query(Collection<T> entries) {
        return new QueryEntityMongodb(manager, entries);
    }

    @Override
    public <T> QueryEntity query(T entry) {
        return new QueryEntityMongodb(manager, entry);
    }

    @Override
    public QueryTable queryTable(String tableName) {
        if (Validate.isNullOrEmpty(tableName)) {
            throw new NullPointerException("Query table name is null or empty.");
        }
        // A dotted name is split into schema and table, so db.users gives table users and schema
        // db; anything after a second dot is dropped.
        if (tableName.contains(".")) {
            String[] arr = tableName.split("\\.");
            return new QueryTableMongodb(manager, arr[1], arr[0]);
        }

        return new QueryTableMongodb(manager, tableName, null);
    }

    @Override
    public <T> QueryTable queryTable(Class<T> cls) {
        // When the class has a schema, it is prefixed to the table name, so the call takes the
        // dotted branch above.
        String schema = Unabo.schema(cls);
        if (Validate.isNullOrEmpty(schema)) {
            return queryTable(Unabo.tableNameByClass(cls));
        }

        return queryTable(schema + "." + Unabo.tableNameByClass(cls));
    }

    @Override
    public Manager<MongoDBTemplate> manager() {
        return this.manager;
    }

    @Override
    public DataInfomation dataInformation() {
        // Created on the first call and reused after that.
        if(dataInfomation == null){
            dataInfomation = new SimpleDataInfomation(manager);
        }
        return dataInfomation;
    }

    @Override
    public Aggregate aggregate(String tableName) {
        // Each call returns a new aggregate that shares this bootstrap's manager.
        return new SimpleAggregate(manager,tableName);
    }

    @Override
    public QueryPipeline pipeline(String tableName) {
        // Each call returns a new pipeline that shares this bootstrap's manager.
        return new SimpleQueryPipeline(manager,tableName);
    }

    @Override
    public void openSession() {
        manager().getTemplate().openSession();
    }

    @Override
    public void commit() {
        manager().getTemplate().commit();
    }

    @Override
    public void rollback() {
        manager().getTemplate().rollback();
    }

    @Override
    public String lastCommand() {
        try {
            // If no command has started on this thread, threadLocalGet returns null and toString
            // throws NullPointerException, which is turned into an empty string.
            return Assembler.instance().threadLocalGet("lastCommand").toString();
        }catch (NullPointerException e) {
            return "";
        }
    }

    @Override
    public void openSession(TransactionRunnable runnable) throws Exception {
        // An exception from opening, running or committing prints its stack trace, triggers a
        // rollback and is then rethrown to the caller.
        try {
            openSession();
            runnable.run();
            commit();
        } catch (Exception e) {
            e.printStackTrace();
            rollback();
            throw e;
        }
    }


}
