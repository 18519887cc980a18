/*
 * Builds the accumulator part of a group stage as a BSON document. Each call adds a field named
 * after the column plus a suffix, and chains by returning this. The field's value is a $avg, $max,
 * $min or $first over that column. Repeating the same column and operation overwrites the earlier
 * entry.
 */
package online.pritalia.unabo.nosql;

import org.bson.Document;

public class Aggregation extends Document {

    private Aggregation() {
    }

    public static Aggregation newInstance() {
        return new Aggregation();
    }


    public Aggregation avg(String column) {
        put(column+"_avg",new Document("$avg", "$" + column));
        return this;
    }
    public Aggregation max(String column) {
        put(column+"_max",new Document("$max", "$" + column));
        return this;
    }

    public Aggregation min(String column) {
        put(column+"_min",new Document("$min", "$" + column));
        return this;
    }

    public Aggregation count(String column) {
        // The column value is never read; $sum of 1 counts the documents in each group, and the
        // column only names the output field, for example "age_count".
        put(column+"_count",new Document("$sum", 1));
        return this;
    }

    public Aggregation first(String column) {
        put(column+"_first",new Document("$first", "$" + column));
        return this;
    }
}
