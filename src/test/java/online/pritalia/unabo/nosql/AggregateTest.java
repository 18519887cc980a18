/*
 * Refills a sales collection before each test with three rows: two in oslo and one in rome, each
 * with a nested items list. It then checks grouped aggregates built with aggregate(...) and
 * ordered stage pipelines built with pipeline(...) against whole result Documents. Field names and
 * value types both have to match, so an average must come back as 6.0 and a max as 6. The view
 * test reads the sent command through lastCommand() instead of querying the view.
 */
package online.pritalia.unabo.nosql;

import static online.pritalia.unabo.nosql.Nosql.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import online.pritalia.unabo.api.condition.Cs;
import online.pritalia.unabo.api.condition.SimpleCondition;
import online.pritalia.unabo.api.structure.enums.Sorts;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Group aggregates and stage pipelines.
 */
class AggregateTest {

    final Bootstrap bootstrap = Nosql.bootstrap();

    @BeforeEach
    void fill() {
        // Dropping first means every test sees exactly these three rows.
        bootstrap.queryTable("sales").drop();
        bootstrap.queryMap("sales", Arrays.asList(
                map("city", "oslo", "qty", 2, "price", 10, "items", Arrays.asList(map("sku", "a", "n", 1), map("sku", "b", "n", 3))),
                map("city", "oslo", "qty", 4, "price", 30, "items", Collections.singletonList(map("sku", "c", "n", 5))),
                map("city", "rome", "qty", 6, "price", 20, "items", Collections.emptyList()))).insert();
    }

    @Test
    void groupsWithAccumulatorsSortAliasAndConditions() {
        // Per city, oslo's qty values 2 and 4 give avg 3.0, max 4 and count 2, and its prices 10
        // and 30 give min 10; rome has a single row. The alias renames city to town, and the DESC
        // sort on town puts rome first.
        List<Document> rows = bootstrap.aggregate("sales").group("city").avg("qty").max("qty").min("price").count("qty")
                .sort(Sorts.DESC, "town").alias(Collections.singletonMap("city", "town")).maps();
        // a name shared by two accumulators keeps its suffix, a lone one loses it
        assertEquals(Arrays.asList(
                Document.parse("{town: 'rome', qty_avg: 6.0, qty_max: 6, price: 20, qty_count: 1}"),
                Document.parse("{town: 'oslo', qty_avg: 3.0, qty_max: 4, price: 10, qty_count: 2}")), rows);

        // The condition keeps rows with price above 15 before grouping, so oslo sums only qty 4
        // from its price-30 row while rome keeps 6.
        List<Document> sums = bootstrap.aggregate("sales").group("city").sum("qty")
                .addCondition(new SimpleCondition("price", Cs.GT, 15)).sort(Sorts.ASC, "city").maps();
        assertEquals(Arrays.asList(Document.parse("{city: 'oslo', qty: 4}"), Document.parse("{city: 'rome', qty: 6}")), sums);
    }

    @Test
    void copiesGroupsToAnotherTable() {
        // copyTo returns the number of group rows written, one per city, so 2.
        assertEquals(2, bootstrap.aggregate("sales").group("city").sum("price").copyTo("totals"));
        assertEquals(Arrays.asList("oslo", "rome"), bootstrap.queryTable("totals").setFields("city").sort(Sorts.ASC, "city").list());
        // Dropped here because the per-test fill resets only sales.
        bootstrap.queryTable("totals").drop();
    }

    @Test
    void pipelineStagesRunInCallOrder() {
        // unwind yields three rows (a, b, c), since rome's empty list yields none. The condition
        // keeps n > 1 (b and c), and limit(1, 5) skips one row, leaving c. The nested items.sku
        // comes out as sku.
        List<Document> skus = bootstrap.pipeline("sales").unwind("items")
                .addCondition(conditions -> conditions.add(new SimpleCondition("items.n", Cs.GT, 1)))
                .setFields("city", "items.sku").alias(Collections.singletonMap("city", "town")).limit(1, 5).maps();
        assertEquals(Arrays.asList(Document.parse("{town: 'oslo', sku: 'c'}")), skus);

        List<Document> groups = bootstrap.pipeline("sales")
                .group(Collections.singletonList("city"), Aggregation.newInstance().avg("price").max("qty").count("qty").first("price"))
                .limit(1).maps();
        // oslo's prices 10 and 30 average 20.0, and first gives 10, the price of the oslo row
        // inserted first.
        assertEquals(Arrays.asList(Document.parse("{city: 'oslo', price_avg: 20.0, qty_max: 4, qty_count: 2, price_first: 10}")), groups);
    }

    @Test
    void pipelineViewSendsGroupStage() {
        bootstrap.pipeline("sales").group(Collections.singletonList("city"), Aggregation.newInstance().count("qty"))
                .createView("sales_per_city");
        // lastCommand holds the create command as JSON text, so it is parsed back into a Document
        // to reach its pipeline.
        Document create = Document.parse(bootstrap.lastCommand());
        assertEquals("sales_per_city", create.get("create"));
        Document stage = create.getList("pipeline", Document.class).get(0);
        assertEquals(Document.parse("{$group: {_id: {city: '$city'}, qty_count: {$sum: 1}}}"), stage);
        // Passing the command as the message prints it in full if the check fails.
        assertFalse(bootstrap.lastCommand().contains("columns"), bootstrap.lastCommand());

        // an aliased field is projected from its source under the alias
        bootstrap.pipeline("sales").setFields("city").alias(Collections.singletonMap("city", "town")).createView("towns");
        assertEquals(Document.parse("{$project: {town: '$city'}}"),
                Document.parse(bootstrap.lastCommand()).getList("pipeline", Document.class).get(0));
    }

    @Test
    void pipelineStreamsInBatches() {
        List<Integer> sizes = new ArrayList<>();
        // Three unwound items streamed in batches of 2 arrive as one batch of 2 and then one of 1.
        bootstrap.pipeline("sales").unwind("items").project("items").stream(2, batch -> sizes.add(batch.size()));
        assertEquals(Arrays.asList(2, 1), sizes);
    }
}
