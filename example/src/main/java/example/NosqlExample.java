/*
 * Loads a NoSQL bootstrap for the local server on port 27017, empties the users table, inserts
 * three maps, then prints one filtered read and the same city grouping done two ways.
 */
package example;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import online.pritalia.unabo.api.condition.Cs;
import online.pritalia.unabo.api.condition.SimpleCondition;
import online.pritalia.unabo.nosql.Aggregation;
import online.pritalia.unabo.nosql.Bootstrap;
import online.pritalia.unabo.sql.factory.Unabo;

/**
 * The README's NoSQL example: load a bootstrap, insert maps, read them back with a condition,
 * group them with an aggregate and with a pipeline.
 */
public class NosqlExample {

    /**
     * Each call builds a new map, so the three users inserted below share no state.
     */
    static Map<String, Object> user(String name, int age, String city) {
        Map<String, Object> user = new HashMap<>();
        user.put("name", name);
        user.put("age", age);
        user.put("city", city);
        return user;
    }

    public static void main(String[] args) {
        Bootstrap bootstrap = Unabo.loadNosql("shop", configuration -> {
            configuration.setIp("127.0.0.1");
            configuration.setPort(27017);
            configuration.setSchema("shop");
        });
        // Dropping first means every run starts from exactly these three documents instead of
        // adding to earlier runs.
        bootstrap.queryTable("users").drop();
        bootstrap.queryMap("users", Arrays.asList(user("ann", 30, "oslo"), user("bob", 40, "rome"), user("cid", 60, "oslo"))).insert();

        // GT 35 keeps bob (40) and cid (60) and leaves out ann (30).
        System.out.println(bootstrap.queryTable("users").addCondition(new SimpleCondition("age", Cs.GT, 35)).maps());
        // Grouping by city and averaging age gives oslo (30 + 60) / 2 = 45 and rome 40; the
        // pipeline below should print the same figures.
        System.out.println(bootstrap.aggregate("users").group("city").avg("age").maps());
        System.out.println(bootstrap.pipeline("users").group(Collections.singletonList("city"), Aggregation.newInstance().avg("age")).maps());
    }
}
