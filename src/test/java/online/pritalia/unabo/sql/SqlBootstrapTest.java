/*
 * Loads a SQL bootstrap over a Druid pool on PostgreSQL, then checks that a cached id is handed
 * back without being configured again, that ? values are bound in order with the update count
 * returned, that showSql prints a formatted statement, and that a failing query surfaces as
 * UnaboQueryException.
 */
package online.pritalia.unabo.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import online.pritalia.unabo.UnaboQueryException;
import online.pritalia.unabo.api.Bootstrap;
import online.pritalia.unabo.api.structure.Configuration;
import online.pritalia.unabo.sql.factory.Unabo;

import org.junit.jupiter.api.Test;

/**
 * A SQL bootstrap over a Druid pool on the PostgreSQL that .ci/run starts.
 */
class SqlBootstrapTest {

    /**
     * Where the tests reach PostgreSQL; -Dpg.url, -Dpg.username and -Dpg.password override it.
     */
    public static void postgres(Configuration configuration) {
        configuration.setDriverOption(Configuration.DriverOption.postgresql);
        // Each setting falls back to its default when the matching system property is unset.
        configuration.setUrl(System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/unabo"));
        configuration.setUsername(System.getProperty("pg.username", "postgres"));
        configuration.setPassword(System.getProperty("pg.password", "postgres"));
    }

    @Test
    void runsStatementsWithParametersAndPrintsThem() {
        Bootstrap bootstrap = Unabo.load("sql", configuration -> {
            postgres(configuration);
            configuration.setMaxActive(2);
            configuration.setValidationQuery("select 1");
            configuration.setShowSql(true);
            configuration.setFormat(true);
        });
        // The consumer calls fail, so the same instance coming back also proves the cached id
        // skipped configuration.
        assertSame(bootstrap, Unabo.load("sql", configuration -> fail("a cached id is not configured again")));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // showSql prints to System.out, so output is captured here and restored in finally even
        // when a statement throws.
        System.setOut(new PrintStream(printed, true));
        try {
            bootstrap.createSQL("drop table if exists plain").update();
            bootstrap.createSQL("create table plain (id int, name varchar(20))").update();
            // Two rows in one statement give an update count of 2; the quote in o'brien arrives as
            // a bound value, so it needs no escaping.
            assertEquals(2, bootstrap.createSQL("insert into plain values (?, ?), (?, ?)", 1, "o'brien", 2, "b").update());
        } finally {
            System.setOut(out);
        }
        // With format on, the keywords come out upper case, VALUES starts a new line and the
        // placeholders stay as ?.
        assertTrue(printed.toString().contains("INSERT INTO plain\nVALUES (?, ?),"), printed.toString());
        assertEquals(Collections.singletonList(Collections.singletonMap("name", "o'brien")),
                bootstrap.createSQL("select name from plain where id = ?", 1).maps());
        assertThrows(UnaboQueryException.class, () -> bootstrap.createSQL("select * from missing_table").maps());
    }
}
