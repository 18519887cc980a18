/*
 * Loads four Person rows into people before each test and reads them back through QueryTable in
 * several shapes: entities, single values, maps, flat lists, batches and counts. Two rows share
 * city oslo and one has no city, and the condition and projection checks rely on this. The last
 * test also copies, deletes, drops a field, renames, clears and drops tables, and creates a view.
 */
package online.pritalia.unabo.nosql;

import static online.pritalia.unabo.nosql.Nosql.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import online.pritalia.unabo.api.condition.CompositeCondition;
import online.pritalia.unabo.api.condition.Condition.Associated;
import online.pritalia.unabo.api.condition.Cs;
import online.pritalia.unabo.api.condition.SimpleCondition;
import online.pritalia.unabo.api.structure.enums.Sorts;
import online.pritalia.unabo.nosql.Nosql.Person;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Reads with conditions, fields, aliases, sort and limit; streaming; table changes.
 */
class ReadTest {

    final Bootstrap bootstrap = Nosql.bootstrap();

    final Person ann = new Person("a", "ann", 30, "oslo");
    final Person bob = new Person("b", "bob", 40, "rome");
    final Person cid = new Person("c", "cid", 50, "oslo");
    /**
     * This row has the lowest age and no city, so it sorts first by age and is never among the
     * oslo matches.
     */
    final Person dan = new Person("d", "dan", 20, null);

    @BeforeEach
    void fill() {
        // Dropped first so every test starts from exactly these four rows, even after
        // changesTheTable has renamed or altered people.
        bootstrap.queryTable("people").drop();
        bootstrap.query(Arrays.asList(ann, bob, cid, dan)).insert();
    }

    private QueryTable people() {
        // The table name comes from the @Table annotation on Person, so this reads people.
        return bootstrap.queryTable(Person.class);
    }

    @Test
    void readsInEveryShape() {
        assertEquals(Arrays.asList(ann, cid), people().addCondition(new SimpleCondition("city", Cs.EQUALS, "oslo")).list(Person.class));
        assertEquals(Optional.of(bob), people().addCondition(new SimpleCondition("id", Cs.EQUALS, "b")).unique(Person.class));
        // With a single selected field, unique() returns that field's value alone, 40 here, rather
        // than a map.
        assertEquals(Optional.of(40), people().setFields("age").addCondition(new SimpleCondition("name", Cs.EQUALS, "bob")).unique());
        assertEquals(Optional.of(map("name", "bob", "age", 40)), people().setFields("name", "age").addCondition(new SimpleCondition("id", Cs.EQUALS, "b")).map());
        // Ascending by age gives ages 20, 30, 40, 50, and limit(2) keeps the names with 20 and 30.
        assertEquals(Arrays.asList(map("name", "dan"), map("name", "ann")), people().setFields("name").sort(Sorts.ASC, "age").limit(2).maps());
        // Descending by age gives cid, bob, ann, dan, and limit(1, 2) skips one and takes two,
        // leaving bob and ann.
        assertEquals(Arrays.asList(map("name", "bob"), map("name", "ann")), people().setFields("name").sort(Sorts.DESC, "age").limit(1, 2).maps());
        // Excluding city leaves that field null in the entities, so they equal Persons built with
        // a null city.
        assertEquals(Arrays.asList(new Person("a", "ann", 30, null), new Person("b", "bob", 40, null)),
                people().setExceptFields("city").sort(Sorts.ASC, "id").limit(2).entities(Person.class));
        // No match gives an empty Optional rather than an exception.
        assertFalse(people().addCondition(new SimpleCondition("age", Cs.GT, 99)).unique().isPresent());
    }

    @Test
    void listFlattensSingleColumnRows() {
        // With one field selected, list() returns bare values instead of maps.
        assertEquals(Arrays.asList("ann", "bob"), people().setFields("name").sort(Sorts.ASC, "name").limit(2).list());
        assertEquals(Collections.singletonList("cid"), people().setFields("name").addCondition(new SimpleCondition("age", Cs.EQUALS, 50)).list());
        assertEquals(4, people().maps().size());
    }

    @Test
    void conditionsChainAndGroup() {
        // name = ann OR age >= 40 AND city = oslo  ->  ann, (cid)
        List<String> names = people().setFields("name").sort(Sorts.ASC, "name").addCondition(conditions -> {
            // The first condition needs no Associated value; the next two carry OR and AND to join
            // with the conditions before them.
            conditions.add(new SimpleCondition("name", Cs.EQUALS, "ann"));
            conditions.add(new SimpleCondition(Associated.OR, "age", Cs.GT_EQUALS, 40));
            conditions.add(new SimpleCondition(Associated.AND, "city", Cs.EQUALS, "oslo"));
        }).list();
        assertEquals(Arrays.asList("ann", "cid"), names);

        // city = oslo AND (age < 25 OR name = cid)  ->  cid
        CompositeCondition group = new CompositeCondition(new SimpleCondition("age", Cs.LT, 25), new SimpleCondition(Associated.OR, "name", Cs.EQUALS, "cid"));
        assertEquals(Collections.singletonList("cid"), people().setFields("name")
                .addCondition(new SimpleCondition("city", Cs.EQUALS, "oslo")).addCondition(group).list());

        SimpleCondition disabled = new SimpleCondition("name", Cs.EQUALS, "nobody");
        // A disabled condition is skipped, so all 4 rows are counted.
        disabled.setEnable(false);
        assertEquals(4, people().addCondition(disabled).count());
    }

    @Test
    void streamsInBatches() {
        List<List<Document>> batches = new ArrayList<>();
        // Batches of 3 over 4 rows sorted by age give one full batch and then a last batch of 1.
        people().sort(Sorts.ASC, "age").stream(3, batches::add);
        List<List<Object>> names = new ArrayList<>();
        batches.forEach(batch -> names.add(batch.stream().map(document -> document.get("name")).collect(Collectors.toList())));
        assertEquals(Arrays.asList(Arrays.asList("dan", "ann", "bob"), Collections.singletonList("cid")), names);
        // A batch size of 0 is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> people().stream(0, batch -> { }));
    }

    @Test
    void changesTheTable() {
        // copyTo writes the 2 oslo rows to a new table oslo and returns how many were copied.
        assertEquals(2, people().addCondition(new SimpleCondition("city", Cs.EQUALS, "oslo")).copyTo("oslo"));
        assertEquals(2, bootstrap.queryTable("oslo").count());
        // Only age 20 is below 25, so one row is deleted and 3 remain.
        assertEquals(1, bootstrap.queryTable("people").addCondition(new SimpleCondition("age", Cs.LT, 25)).delete());
        assertEquals(3, bootstrap.queryTable("people").count());

        // dropColumn removes the field from every document, so the map read back no longer has
        // city.
        bootstrap.queryTable("people").dropColumn("city");
        assertEquals(Arrays.asList(map("id", "a", "name", "ann", "age", 30)), people().addCondition(new SimpleCondition("id", Cs.EQUALS, "a")).maps());

        // rename returns 1, and the old name then no longer exists.
        assertEquals(1, bootstrap.queryTable("people").rename("persons"));
        assertFalse(bootstrap.queryTable("people").isExsites());
        // A name may carry its database as a prefix, as in shop.persons. clear removes the 3 rows
        // but keeps the table, unlike drop.
        assertEquals(3, bootstrap.queryTable("shop.persons").clear());
        assertTrue(bootstrap.queryTable("persons").isExsites());
        assertEquals(1, bootstrap.queryTable("persons").drop());
        assertFalse(bootstrap.queryTable("persons").isExsites());
        // Dropped because the per-test fill resets only people.
        bootstrap.queryTable("oslo").drop();

        // the view filters before it projects, so it may filter on a field it does not show
        people().setFields("name").addCondition(new SimpleCondition("age", Cs.GT, 35)).createView("older");
        Document first = Document.parse(bootstrap.lastCommand()).getList("pipeline", Document.class).get(0);
        assertEquals(Document.parse("{$match: {age: {$gt: 35}}}"), first);
        bootstrap.queryTable("older").drop();
        // An empty table name is refused with NullPointerException as soon as the query is built.
        assertThrows(NullPointerException.class, () -> bootstrap.queryTable(""));
    }
}
