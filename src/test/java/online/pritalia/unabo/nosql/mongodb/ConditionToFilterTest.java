/*
 * Checks how a list of conditions becomes a MongoDB filter and how a find projection is built.
 * Most tests render the filter to JSON text and compare strings, while one test writes five
 * documents to a live collection and runs every Cs operator against them. Together they fix the
 * rules that AND binds tighter than OR, that disabled conditions and emptied groups vanish, that
 * id means _id, and what each operator matches.
 */
package online.pritalia.unabo.nosql.mongodb;

import static online.pritalia.unabo.nosql.Nosql.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mhdt.ValidateSupport;
import com.mongodb.MongoClientSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import online.pritalia.unabo.api.condition.CompositeCondition;
import online.pritalia.unabo.api.condition.Condition;
import online.pritalia.unabo.api.condition.Condition.Associated;
import online.pritalia.unabo.api.condition.Cs;
import online.pritalia.unabo.api.condition.SimpleCondition;
import online.pritalia.unabo.api.structure.enums.Sorts;
import online.pritalia.unabo.nosql.Bootstrap;
import online.pritalia.unabo.nosql.Nosql;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.junit.jupiter.api.Test;

/**
 * How conditions become filters: links, groups, operators, and the find projection.
 */
class ConditionToFilterTest {

    private static String json(List<Condition> conditions) {
        // The default codec registry is needed to turn values such as Integer and String inside
        // the Bson into JSON.
        Bson filter = ConditionToFilter.conditionToFilter(conditions);
        return filter.toBsonDocument(BsonDocument.class, MongoClientSettings.getDefaultCodecRegistry()).toJson();
    }

    private static SimpleCondition eq(Associated associated, String field, Object value) {
        return new SimpleCondition(associated, field, Cs.EQUALS, value);
    }

    @Test
    void linksJoinWithAndBeforeOr() {
        assertEquals("{\"a\": 1}", json(Collections.singletonList(eq(Associated.OR, "a", 1))));
        // The first condition's link is ignored, so an OR on "a" followed by an AND on "b" still
        // yields a plain $and.
        assertEquals("{\"$and\": [{\"a\": 1}, {\"b\": 2}]}", json(Arrays.asList(eq(Associated.OR, "a", 1), eq(Associated.AND, "b", 2))));
        assertEquals("{\"$or\": [{\"a\": 1}, {\"b\": 2}]}", json(Arrays.asList(eq(Associated.AND, "a", 1), eq(Associated.OR, "b", 2))));
        // Links read like a OR b AND c OR d: each AND run is gathered into its own $and, and the
        // runs are joined by one $or, giving [a, [b, c], d].
        assertEquals("{\"$or\": [{\"a\": 1}, {\"$and\": [{\"b\": 2}, {\"c\": 3}]}, {\"d\": 4}]}",
                json(Arrays.asList(eq(null, "a", 1), eq(Associated.OR, "b", 2), eq(Associated.AND, "c", 3), eq(Associated.OR, "d", 4))));
        assertEquals("{\"$or\": [{\"$and\": [{\"a\": 1}, {\"b\": 2}]}, {\"c\": 3}]}",
                json(Arrays.asList(eq(null, "a", 1), eq(Associated.AND, "b", 2), eq(Associated.OR, "c", 3))));
        assertEquals("{\"$or\": [{\"$and\": [{\"a\": 1}, {\"b\": 2}]}, {\"c\": 3}, {\"d\": 4}]}",
                json(Arrays.asList(eq(null, "a", 1), eq(Associated.AND, "b", 2), eq(Associated.OR, "c", 3), eq(Associated.OR, "d", 4))));
    }

    @Test
    void groupsNestAndDisabledConditionsDrop() {
        SimpleCondition off = eq(Associated.AND, "x", 0);
        off.setEnable(false);
        CompositeCondition group = new CompositeCondition(eq(null, "b", 2), eq(Associated.OR, "c", 3), off);
        group.setAssociated(Associated.AND);
        // The disabled "x" drops both at top level and inside the group, whose remaining members b
        // OR c nest as an $or joined to "a" by the group's AND.
        assertEquals("{\"$and\": [{\"a\": 1}, {\"$or\": [{\"b\": 2}, {\"c\": 3}]}]}", json(Arrays.asList(eq(null, "a", 1), off, group)));
        // a group whose members are all disabled drops like a disabled condition
        assertEquals("{\"a\": 1}", json(Arrays.asList(eq(null, "a", 1), new CompositeCondition(off))));
    }

    @Test
    void idMeansMongoKeyAndSetsTakeListsOrArrays() {
        // A field named id is written as _id.
        assertEquals("{\"_id\": \"k\"}", json(Collections.singletonList(eq(null, "id", "k"))));
        String in = "{\"n\": {\"$in\": [1, 2]}}";
        assertEquals(in, json(Collections.singletonList(new SimpleCondition("n", Cs.IN, Arrays.asList(1, 2)))));
        assertEquals(in, json(Collections.singletonList(new SimpleCondition("n", Cs.IN, new Object[]{1, 2}))));
        // A set operator given a single value, or a comma string that is not split, fails
        // validation instead of being wrapped.
        assertThrows(ValidateSupport.ValidateException.class, () -> json(Collections.singletonList(new SimpleCondition("n", Cs.IN, 1))));
        assertThrows(ValidateSupport.ValidateException.class, () -> json(Collections.singletonList(new SimpleCondition("n", Cs.NOT_IN, "1,2"))));
    }

    @Test
    void everyOperatorMatchesOnTheServer() {
        // Needs a reachable MongoDB; the drop makes reruns start from the same five documents.
        Bootstrap bootstrap = Nosql.bootstrap();
        bootstrap.queryTable("operators").drop();
        bootstrap.queryMap("operators", Arrays.asList(
                map("id", "a", "k", "a", "name", "Anna", "age", 12, "tag", ""),
                map("id", "b", "k", "b", "name", "bob", "age", 18, "tag", null),
                map("id", "c", "k", "c", "name", "Carla", "age", 25, "tag", "x"),
                map("id", "e", "k", "e", "name", "Eve", "age", 40, "tag", "y"))).insert();
        // Inserted on its own so "d" has no tag field, while "b" has tag stored as null; that
        // split separates the IS_NULL and IS_EXISTS cases.
        bootstrap.queryMap("operators", map("id", "d", "k", "d", "name", "dan", "age", 30)).insert();
        // Each row is field, operator, value and the k values expected in ascending order, for
        // example age LT_EQUALS 18 keeps Anna (12) and bob (18), so "ab". The text operators
        // ignore case (CONTAINS "AR" finds Carla) and read the value literally, since "r."
        // excludes no name.
        Object[][] cases = {
                {"name", Cs.EQUALS, "bob", "b"}, {"age", Cs.NO_EQUALS, 12, "bcde"},
                {"age", Cs.LT, 18, "a"}, {"age", Cs.LT_EQUALS, 18, "ab"}, {"age", Cs.GT, 30, "e"}, {"age", Cs.GT_EQUALS, 30, "de"},
                {"age", Cs.IN, Arrays.asList(12, 40), "ae"}, {"age", Cs.NOT_IN, new Object[]{12, 40}, "bcd"},
                {"name", Cs.CONTAINS, "AR", "c"}, {"name", Cs.NO_CONTAINS, "a", "be"}, {"name", Cs.NO_CONTAINS, "r.", "abcde"},
                {"name", Cs.START_WITH, "c", "c"}, {"name", Cs.END_WITH, "A", "ac"},
                {"name", Cs.NO_START_WITH, "b", "acde"}, {"name", Cs.NO_END_WITH, "a", "bde"},
                {"tag", Cs.IS_NULL, null, "b"}, {"tag", Cs.IS_NOT_NULL, null, "acde"},
                {"tag", Cs.IS_EXISTS, null, "abce"}, {"tag", Cs.IS_NOT_EXISTS, null, "d"},
                {"tag", Cs.IS_EMPTY, null, "a"}, {"tag", Cs.IS_NOT_EMPTY, null, "bcde"},
                // bounds [18, 30]: 12 is below, 18 and 30 are on them, 25 is inside, 40 above
                {"age", Cs.BETWEEN, Arrays.asList(18, 30), "bcd"}, {"age", Cs.NOT_BETWEEN, new Object[]{18, 30}, "ae"},
        };
        for (Object[] c : cases) {
            // With one selected field, list returns that field's bare values.
            List<Object> ids = bootstrap.queryTable("operators").setFields("k").sort(Sorts.ASC, "k")
                    .addCondition(new SimpleCondition((String) c[0], (Cs) c[1], c[2])).list();
            // Splitting "bcd" gives ["b", "c", "d"], which is compared with the returned k values.
            List<Object> expected = new ArrayList<>(Arrays.asList(((String) c[3]).split("")));
            // deepToString wraps the value so an Object[] value prints its elements in the failure
            // message.
            assertEquals(expected, ids, c[1] + " " + Arrays.deepToString(new Object[]{c[2]}));
        }
    }

    @Test
    void projectionAliasesExposesIdAsTextAndHidesRawId() {
        // The lambda body never runs; it only supplies an instance so the default projection
        // method can be called.
        PipelineNode node = (context, message) -> null;
        ChannelContext context = new ChannelContext(null);
        context.setCommonFields(Arrays.asList("name", "_id"));
        // A raw _id among the common fields is shown as a text id through $toString and then
        // hidden with _id: 0.
        assertEquals(Document.parse("{name: 1, id: {$toString: '$_id'}, _id: 0}").toJson(), node.projection(context).toJson());

        context.setFields(new String[]{"id", "name"});
        context.setCommonFields(Arrays.asList("id", "name"));
        context.setAlias(Collections.singletonMap("name", "who"));
        // An alias turns the field into a renamed reference such as who: "$name".
        assertEquals(Document.parse("{id: {$toString: '$_id'}, who: '$name', _id: 0}").toJson(), node.projection(context).toJson());

        context.setCommonFields(Collections.emptyList());
        // No common fields yields an empty document, without even the _id: 0 entry.
        assertEquals(new Document(), node.projection(context));
    }
}
