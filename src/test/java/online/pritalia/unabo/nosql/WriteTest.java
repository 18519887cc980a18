/*
 * Writes to users through map queries and to people and Item through entity queries, then reads
 * back what was stored. Map updates and deletes need the key column named with setPrimary.
 * Entities are matched on their id field unless updateBy or a condition chooses the match. users
 * and people are dropped before each test, and Item is dropped inside the one test that uses it.
 */
package online.pritalia.unabo.nosql;

import static online.pritalia.unabo.nosql.Nosql.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import online.pritalia.unabo.api.condition.Cs;
import online.pritalia.unabo.api.condition.SimpleCondition;
import online.pritalia.unabo.api.structure.enums.Sorts;
import online.pritalia.unabo.nosql.Nosql.Person;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Writes from maps and entities, single and batch.
 */
class WriteTest {

    final Bootstrap bootstrap = Nosql.bootstrap();

    @BeforeEach
    void empty() {
        bootstrap.queryTable("users").drop();
        bootstrap.queryTable("people").drop();
    }

    private Map<String, Object> user(String id) {
        // Reads one user by id; get() throws when nothing matches, so callers pass only ids known
        // to exist.
        return bootstrap.queryTable("users").addCondition(new SimpleCondition("id", Cs.EQUALS, id)).map().get();
    }

    @Test
    void mapInsertThenUpdateAndDeleteByPrimaryKey() {
        // The map has no id, so insert generates one and returns it as a String.
        String id = bootstrap.queryMap("users", map("name", "ann", "age", 30)).insert();

        // With setPrimary("id"), the id selects the row and only the other keys are written, so
        // name stays ann and age becomes 31.
        assertEquals(1, bootstrap.queryMap("users", map("id", id, "age", 31)).setPrimary("id").update());
        assertEquals(map("name", "ann", "age", 31, "id", id), user(id));

        assertEquals(1, bootstrap.queryMap("users", map("id", id)).setPrimary("id").delete());
        assertEquals(0, bootstrap.queryTable("users").count());
    }

    @Test
    void mapInsertKeepsOnlySelectedFieldsAndTakesIdAsKey() {
        // setFields keeps only name and setExceptFields drops age; in both cases id is still
        // stored as the key although it was not selected.
        bootstrap.queryMap("users", map("id", "u1", "name", "ann", "age", 30)).setFields("name").insert();
        bootstrap.queryMap("users", map("id", "u2", "name", "bob", "age", 40)).setExceptFields("age").insert();

        assertEquals(map("name", "ann", "id", "u1"), user("u1"));
        assertEquals(map("name", "bob", "id", "u2"), user("u2"));
    }

    @Test
    void mapErrorPaths() {
        // An empty map is refused at once and an empty primary name on setPrimary. update or
        // delete without setPrimary throws IllegalArgumentException whose message names
        // setPrimary.
        assertThrows(IllegalStateException.class, () -> bootstrap.queryMap("users", map()));
        assertThrows(NullPointerException.class, () -> bootstrap.queryMap("users", map("a", 1)).setPrimary(""));
        IllegalArgumentException noKey = assertThrows(IllegalArgumentException.class,
                () -> bootstrap.queryMap("users", map("a", 1)).update());
        assertTrue(noKey.getMessage().contains("setPrimary"));
        assertThrows(IllegalArgumentException.class, () -> bootstrap.queryMap("users", map("a", 1)).delete());
    }

    @Test
    void mapBatchInsertUpdateDelete() {
        List<Map<String, Object>> rows = Arrays.asList(map("id", "a", "n", 1), map("id", "b", "city", "oslo"), map("id", "c", "n", 3));
        // A list insert returns how many rows it wrote, here 3.
        int inserted = bootstrap.queryMap("users", rows).insert();
        assertEquals(3, inserted);
        // a batch writes the union of the maps' keys
        assertEquals(map("n", null, "city", "oslo", "id", "b"), user("b"));

        // Each map in the batch is matched by its own id. c is not in the batch, so its n stays 3.
        assertEquals(2, bootstrap.queryMap("users", Arrays.asList(map("id", "a", "n", 10), map("id", "b", "n", 20))).setPrimary("id").update());
        assertEquals(20, user("b").get("n"));
        assertEquals(3, user("c").get("n"));

        // Deletes a and c by id and leaves b alone.
        assertEquals(2, bootstrap.queryMap("users", Arrays.asList(map("id", "a"), map("id", "c"))).setPrimary("id").delete());
        assertEquals(1, bootstrap.queryTable("users").count());
    }

    @Test
    void entityInsertUpdateAndDelete() {
        Person ann = new Person(null, "ann", 30, "rome");
        // With a null id, insert returns a generated id. It is then set on the entity so that the
        // later update and delete find the same document.
        String id = bootstrap.query(ann).insert();
        int batch = bootstrap.query(Arrays.asList(new Person("b", "bob", 40, "oslo"), new Person("c", "cid", 50, "oslo"))).insert();
        assertEquals(2, batch);

        ann.setId(id);
        ann.setAge(31);
        assertEquals(1, bootstrap.query(ann).update());
        // updateBy("name") matches on name instead of id, so this entity with a null id updates
        // the bob row, and that row's stored id b stays.
        assertEquals(1, bootstrap.query(new Person(null, "bob", 41, "bergen")).updateBy("name"));

        List<Person> people = bootstrap.queryTable("people").sort(Sorts.ASC, "name").entities(Person.class);
        assertEquals(Arrays.asList(new Person(id, "ann", 31, "rome"), new Person("b", "bob", 41, "bergen"), new Person("c", "cid", 50, "oslo")), people);

        assertEquals(1, bootstrap.query(ann).delete());
        // a batch deletes its own entities only
        assertEquals(1, bootstrap.query(Collections.singletonList(new Person("b", null, null, null))).delete());
        // Only cid remains: ann was deleted by id and bob by the one-entity batch.
        assertEquals(Collections.singletonList("cid"), bootstrap.queryTable("people").setFields("name").list());
    }

    @Test
    void entityBatchUpdateMatchesEachByKeyOrByColumn() {
        bootstrap.query(Arrays.asList(new Person("a", "ann", 30, "oslo"), new Person("b", "bob", 40, "oslo"), new Person("c", "cid", 50, "rome"))).insert();
        // Each entity in the batch is matched by its own name, so ann and cid change while bob
        // keeps 40.
        assertEquals(2, bootstrap.query(Arrays.asList(new Person(null, "ann", 31, "bergen"), new Person(null, "cid", 51, "bergen"))).updateBy("name"));
        assertEquals(Arrays.asList(31, 40, 51), bootstrap.queryTable("people").setFields("age").sort(Sorts.ASC, "name").list());

        // Item has no @Table, so its table takes the class name Item. It is dropped here because
        // the per-test setup clears only users and people.
        bootstrap.queryTable("Item").drop();
        bootstrap.query(Arrays.asList(new Item(1, "one"), new Item(2, "two"))).insert();
        // Item carries no @Id annotation, yet update still matches each entity on its id field.
        assertEquals(2, bootstrap.query(Arrays.asList(new Item(1, "uno"), new Item(2, "dos"))).update());
        assertEquals(Arrays.asList("uno", "dos"), bootstrap.queryTable("Item").setFields("name").sort(Sorts.ASC, "id").list());
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Item {
        private Integer id;
        private String name;
    }

    @Test
    void entityUpdateByConditionSetsSelectedFieldsOnEveryMatch() {
        bootstrap.query(Arrays.asList(new Person("a", "ann", 30, "oslo"), new Person("b", "bob", 40, "oslo"), new Person("c", "cid", 50, "rome"))).insert();

        // With setFields("age") and a condition, every matching row gets only that field from the
        // entity: both oslo rows get age 99, and the name "ignored" is never written.
        assertEquals(2, bootstrap.query(new Person(null, "ignored", 99, null)).setFields("age")
                .addCondition(new SimpleCondition("city", Cs.EQUALS, "oslo")).update());

        assertEquals(Arrays.asList(99, 99, 50), bootstrap.queryTable("people").setFields("age").sort(Sorts.ASC, "name").list());
        assertEquals(Arrays.asList("ann", "bob", "cid"), bootstrap.queryTable("people").setFields("name").sort(Sorts.ASC, "name").list());
    }
}
