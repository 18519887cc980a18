/*
 * Checks four things: Unabo.loadNosql and Container return the cached bootstrap for a loaded id,
 * DataInfomation describes the shop database, the last command is kept and optionally printed, and
 * MongoDBTemplate methods work when called directly. Every test uses the shared "test" bootstrap
 * from Nosql. The test that empties the container therefore puts each entry back in a finally
 * block.
 */
package online.pritalia.unabo.nosql;

import static online.pritalia.unabo.nosql.Nosql.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.mongodb.MongoWriteException;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertOneModel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import online.pritalia.unabo.api.exception.StructuralException;
import online.pritalia.unabo.nosql.mongodb.MongoDBTemplate;
import online.pritalia.unabo.sql.factory.Unabo;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * Loading by id, metadata, the command log and direct template calls.
 */
class BootstrapTest {

    final Bootstrap bootstrap = Nosql.bootstrap();

    @Test
    void loadsOnceByIdAndHandsOutTheCachedOne() {
        // The configurer fails the test if it runs at all, proving that an id already loaded is
        // not configured again; both paths must return the same instance.
        assertSame(bootstrap, Unabo.loadNosql("test", configuration -> fail("a cached id is not configured again")));
        assertSame(bootstrap, new Container().load("test", configuration -> fail("a cached id is not configured again")));

        Container container = new Container();
        Map<Object, Bootstrap> loaded = new HashMap<>();
        // Copies out every loaded bootstrap before unloading, because the registry behind the
        // static keys() is emptied for all callers. The finally block can then put each one back
        // for the other tests.
        Container.keys().forEach(key -> loaded.put(key, container.get(key)));
        loaded.keySet().forEach(key -> container.unload((String) key));
        try {
            // With nothing loaded, getFirst throws StructuralException.
            assertThrows(StructuralException.class, container::getFirst);
        } finally {
            loaded.forEach(container::put);
        }
        // Confirms that the restore put "test" back.
        assertTrue(Container.keys().contains("test"));
    }

    @Test
    void describesDatabasesAndTables() {
        // Recreates info with exactly one document, so its status reports 1.
        bootstrap.queryTable("info").drop();
        bootstrap.queryMap("info", map("a", 1)).insert();
        DataInfomation information = bootstrap.dataInformation();

        assertTrue(information.databaseNames().contains("shop"));
        assertTrue(information.tablesNames("shop").contains("info"));
        assertTrue(information.isTableExist("shop", "info"));
        assertFalse(information.isTableExist("shop", "nothing"));
        assertFalse(information.isViewExist("shop", "info"));
        assertEquals(Collections.emptyList(), information.views("shop"));
        assertEquals(Collections.emptyList(), information.viewStatus("shop"));
        // tableStatus gives one Document per collection; the one whose Name is info is picked out
        // and its document count read.
        Document status = information.tableStatus("shop").stream().filter(table -> table.get("Name").equals("info")).findFirst().get();
        assertEquals(1, status.get("Number of Documents"));
    }

    @Test
    void remembersAndLogsTheLastCommand() {
        bootstrap.queryTable("logged").count();
        // count() is sent as an aggregate command, and the remembered text shows the collection
        // name.
        assertTrue(bootstrap.lastCommand().contains("\"aggregate\": \"logged\""), bootstrap.lastCommand());

        // A second bootstrap on the same server with showLog and logformat on, so each of its
        // commands is printed in formatted form.
        Bootstrap logged = Unabo.loadNosql("logged", configuration -> {
            configuration.setIp("127.0.0.1");
            configuration.setPort(Nosql.server.getLocalAddress().getPort());
            configuration.setSchema("shop");
            configuration.setShowLog(true);
            configuration.setLogformat(true);
        });
        // System.out is swapped for a buffer to capture the log, and it is restored in finally
        // even if count fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            logged.queryTable("logged").count();
        } finally {
            System.setOut(out);
        }
        String log = printed.toString();
        // Formatted output puts each field on its own tab-indented line, and the printed command
        // leaves out the session id field lsid.
        assertTrue(log.contains("bootstrapId ：logged") && log.contains("Time: "), log);
        assertTrue(log.contains("{\n\t\"aggregate\":\"logged\""), log);
        assertFalse(log.contains("lsid"), log);
    }

    @Test
    void runsTemplateCallsDirectly() {
        // The template comes from the bootstrap's manager, and each of its methods takes the
        // database and collection names explicitly.
        MongoDBTemplate template = bootstrap.<MongoDBTemplate>manager().getTemplate();
        bootstrap.queryTable("direct").drop();
        // The unique index on email makes the second insert of the same address throw
        // MongoWriteException. Once the index is dropped, the same insert succeeds.
        template.createUniqueIndex("shop", "direct", "email");
        template.insert("shop", "direct", new Document("_id", 1).append("email", "a@x"));
        assertThrows(MongoWriteException.class, () -> template.insert("shop", "direct", new Document("_id", 2).append("email", "a@x")));
        template.dropIndex("shop", "direct", "email");
        template.insert("shop", "direct", new Document("_id", 2).append("email", "a@x"));

        // replaceOne swaps the whole document except _id and reports one modified. replaceMany
        // pairs each filter with the replacement at the same index and returns one result per
        // pair, so _id 1 gets c@x and _id 2 gets d@x.
        assertEquals(1, template.replaceOne("shop", "direct", Filters.eq("_id", 1), new Document("email", "b@x")).getModifiedCount());
        assertEquals(2, template.replaceMany("shop", "direct", Arrays.asList(Filters.eq("_id", 1), Filters.eq("_id", 2)),
                Arrays.asList(new Document("email", "c@x"), new Document("email", "d@x"))).size());
        assertEquals(Arrays.asList("c@x", "d@x"), bootstrap.queryTable("direct").setFields("email").list());
        // exeCommond runs a raw command on shop, and ping answers ok as the double 1.0.
        assertEquals(1.0, template.exeCommond("shop", new Document("ping", 1)).get("ok"));
        // models holding entities are encoded by the entity's own codec
        assertEquals(1, template.batchInsert("shop", "direct", Collections.singletonList(new InsertOneModel<>(new Nosql.Person("p", "pia", 20, null)))).getInsertedCount());
    }
}
