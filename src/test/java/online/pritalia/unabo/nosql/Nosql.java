/*
 * Shared fixture for the NoSQL tests: one MongoDB server started when the class loads, a "test"
 * bootstrap on it with schema shop, a builder for ordered maps, and the Person entity stored in
 * people.
 */
package online.pritalia.unabo.nosql;

import de.bwaldvogel.mongo.MongoServer;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import online.pritalia.unabo.sql.factory.Unabo;
import online.pritalia.unabo.template.jpa.Id;
import online.pritalia.unabo.template.jpa.Table;

import stubs.MongoStandIn;

/**
 * One MongoDB stand-in for the whole test run, and the bootstrap "test" on it with schema shop.
 */
public final class Nosql {

    /**
     * Started once in the static initializer; every bootstrap reads the port from the server's
     * local address instead of assuming one.
     */
    public static final MongoServer server = MongoStandIn.start(0);

    public static Bootstrap bootstrap() {
        // After the first call the id is cached, so this configurer is not run again and the same
        // bootstrap comes back.
        return Unabo.loadNosql("test", cfg -> {
            cfg.setIp("127.0.0.1");
            cfg.setPort(server.getLocalAddress().getPort());
            cfg.setSchema("shop");
        });
    }

    /**
     * A mutable map of alternating keys and values.
     */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Each key must be a String, and an odd number of arguments fails on the missing last
        // value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Table(name = "people")
    public static class Person {
        @Id
        private String id;
        private String name;
        private Integer age;
        private String city;
    }
}
