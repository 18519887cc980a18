/*
 * Starts a Spring Boot application from unabo properties with three PostgreSQL instances and two
 * MongoDB instances. It then checks the beans registered per id, the init script, the transaction
 * manager of each Spring-managed instance, @Transactional commit and rollback, and the mapper
 * methods. Instance "notes" is Spring-managed and names the mapper package, and "plain" uses
 * JdbcTransactionFactory. Instance "other" is Spring-managed with neither script nor mappers.
 * Every test first empties the note table through "notes".
 */
package online.pritalia.unabo.extend.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Map;

import online.pritalia.unabo.api.Bootstrap;
import online.pritalia.unabo.extend.mapper.enums.UnaboMapperScan;
import online.pritalia.unabo.extend.mapper.sample.NoteMapper;
import online.pritalia.unabo.nosql.Nosql;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.Transactional;

/**
 * The auto-configuration in a Spring Boot web application, and mapper
 * interfaces, on the PostgreSQL that .ci/run starts and the MongoDB stand-in.
 */
@SpringBootTest(properties = {
        "unabo.enable=true",
        "unabo.sql-instances[0].id=notes",
        "unabo.sql-instances[0].driver-option=postgresql",
        "unabo.sql-instances[0].url=${pg.url:jdbc:postgresql://127.0.0.1:5432/unabo}",
        "unabo.sql-instances[0].username=${pg.username:postgres}",
        "unabo.sql-instances[0].password=${pg.password:postgres}",
        "unabo.sql-instances[0].init-sql=src/test/resources/init.sql",
        "unabo.sql-instances[0].transaction=SpringManagedTransactionFactory",
        "unabo.sql-instances[0].mapper-locations=online.pritalia.unabo.extend.mapper.sample",
        "unabo.sql-instances[1].id=plain",
        "unabo.sql-instances[1].driver-option=postgresql",
        "unabo.sql-instances[1].url=${pg.url:jdbc:postgresql://127.0.0.1:5432/unabo}",
        "unabo.sql-instances[1].username=${pg.username:postgres}",
        "unabo.sql-instances[1].password=${pg.password:postgres}",
        "unabo.sql-instances[1].init-sql=src/test/resources",
        "unabo.sql-instances[1].transaction=JdbcTransactionFactory",
        "unabo.sql-instances[2].id=other",
        "unabo.sql-instances[2].driver-option=postgresql",
        "unabo.sql-instances[2].url=${pg.url:jdbc:postgresql://127.0.0.1:5432/unabo}",
        "unabo.sql-instances[2].username=${pg.username:postgres}",
        "unabo.sql-instances[2].password=${pg.password:postgres}",
        "unabo.sql-instances[2].transaction=SpringManagedTransactionFactory",
})
class SpringStartTest {

    /**
     * A list binds from one property source, so the NoSQL instances all go here, with the
     * stand-in's port; "taken" is already the name of a bean of the application.
     */
    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry registry) {
        // Index i puts each id at the same position in the nosql-instances list. The id "taken"
        // collides with the taken() bean below, and the first test checks that this name still
        // returns the application's string.
        String[] ids = {"shop", "taken"};
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            registry.add("unabo.nosql-instances[" + i + "].id", () -> id);
            registry.add("unabo.nosql-instances[" + i + "].ip", () -> "127.0.0.1");
            // The supplier runs only when the property is resolved, so touching Nosql.server there
            // starts the MongoDB server and reads its actual port.
            registry.add("unabo.nosql-instances[" + i + "].port", () -> Nosql.server.getLocalAddress().getPort());
            registry.add("unabo.nosql-instances[" + i + "].schema", () -> "shop");
        }
    }

    @SpringBootApplication
    @UnaboMapperScan
    @EnableTransactionManagement
    static class App {
        /**
         * Holds the bean name "taken", which the second NoSQL instance also uses as its id.
         */
        @Bean
        String taken() {
            return "the application's own bean";
        }

        @Service
        static class Notes {
            @Autowired
            ApplicationContext context;

            /**
             * Names the manager registered for instance "notes", so the bootstrap's inserts run in
             * one Spring transaction. The exception thrown after the loop rolls back every insert
             * made in this call.
             */
            @Transactional("notesDataSourceTransactionManager")
            public void addAll(boolean fail, String... titles) {
                for (String title : titles) {
                    context.getBean("notes", Bootstrap.class).createSQL("insert into note (title) values (?)", title).update();
                }
                // IllegalStateException is unchecked, and Spring rolls back on unchecked
                // exceptions by default.
                if (fail) {
                    throw new IllegalStateException("roll back");
                }
            }
        }
    }

    @Autowired
    ApplicationContext context;

    // Comes from the mapper package that "notes" lists in mapper-locations.
    @Autowired
    NoteMapper mapper;

    @BeforeEach
    void empty() {
        // Runs before each test so counts start from 0 and the rows one test inserts never reach
        // another.
        bootstrap("notes").createSQL("delete from note").update();
    }

    private Bootstrap bootstrap(String id) {
        return context.getBean(id, Bootstrap.class);
    }

    // Counts through "plain", whose JdbcTransactionFactory connections stay outside the Spring
    // transaction, so rows from a rolled-back call never show. PostgreSQL names the count(*)
    // column "count" and returns a bigint, hence the Long values 0L and 2L.
    private Object count() {
        return bootstrap("plain").createSQL("select count(*) from note").maps().get(0).get("count");
    }

    @Test
    void registersEachInstanceByIdAndRunsTheInitScript() {
        assertInstanceOf(online.pritalia.unabo.nosql.Bootstrap.class, context.getBean("shop"));
        // The collection "spring" in instance "shop" holds nothing, so its count is 0.
        assertEquals(0, context.getBean("shop", online.pritalia.unabo.nosql.Bootstrap.class).queryTable("spring").count());
        assertEquals("the application's own bean", context.getBean("taken"));
        // the table comes from init.sql; "plain" names a folder as its script and starts all the same
        assertEquals(0L, count());
        // each Spring-managed instance gets a transaction manager of its own
        for (String id : new String[]{"notes", "other"}) {
            // Each manager is looked up as id + "DataSourceTransactionManager", for example
            // notesDataSourceTransactionManager, and must share the DataSource of the bootstrap's
            // template. Instance "plain" is not Spring-managed and is left out.
            assertEquals(bootstrap(id).manager().getTemplate().getDataSource(),
                    context.getBean(id + "DataSourceTransactionManager", DataSourceTransactionManager.class).getDataSource());
        }
    }

    @Test
    void transactionalMethodsCommitOrRollBackTheBootstrapsSql() {
        App.Notes notes = context.getBean(App.Notes.class);
        // The first call inserts "a" and "b" and then throws, leaving 0 rows; the second call
        // commits both, giving 2.
        assertThrows(IllegalStateException.class, () -> notes.addAll(true, "a", "b"));
        assertEquals(0L, count());
        notes.addAll(false, "a", "b");
        assertEquals(2L, count());
    }

    @Test
    void mapperMethodsRunTheirSql() {
        assertEquals(1, mapper.add("alpha"));
        assertEquals(1, mapper.add("beta"));
        assertEquals(1, mapper.rename("gamma", "beta"));
        // Only gamma matches g% after the rename, and each row comes back as a map from column
        // name to value.
        assertEquals(Collections.singletonList(Collections.singletonMap("title", "gamma")), mapper.find("g%"));
        Map<String, Object> stats = mapper.stats();
        // Rows alpha and gamma give count(*) 2 as a Long, and max(title) gives gamma by string
        // order.
        assertEquals(2L, stats.get("total"));
        assertEquals("gamma", stats.get("last"));
        assertEquals("alpha", mapper.title("alpha"));
        assertNull(mapper.title("nothing"));
        assertEquals(1, mapper.remove("alpha"));
    }
}
