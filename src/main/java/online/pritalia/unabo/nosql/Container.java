/*
 * Caches NoSQL bootstraps by id in one static map shared by every Container object. load returns
 * the cached bootstrap for a known id. Otherwise it fills a new settings object through the
 * consumer, builds a MongoDB bootstrap and caches it only when an id is given. The remaining
 * methods read or edit that same map.
 */
package online.pritalia.unabo.nosql;

import com.mhdt.toolkit.Assert;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import online.pritalia.unabo.api.exception.StructuralException;
import online.pritalia.unabo.nosql.mongodb.BootstrapMongodb;

public class Container {
    /**
     * Being static, the map is shared by all Containers. ConcurrentHashMap rejects null keys,
     * which is why bootstraps without an id are never stored.
     */
    final static Map<Object, Bootstrap> exists = new ConcurrentHashMap<>();

    public Bootstrap load(Consumer<ConfigurationNosql> configuration) {
        return load(null, configuration);
    }

    public Bootstrap load(Object id, Consumer<ConfigurationNosql> configuration) {

        // For a cached id the consumer is not run, so new settings passed for an existing id are
        // ignored.
        if (null != id && exists.containsKey(id)) {
            return exists.get(id);
        }
        ConfigurationNosql configurationNosql = new SimpleConfigurationNosql();
        configuration.accept(configurationNosql);
        Bootstrap bootstrap = new BootstrapMongodb(id, configurationNosql);
        Assert.notNull(bootstrap, "Bootstrap is null");
        if (id != null) exists.put(id, bootstrap);
        return bootstrap;
    }

    public Bootstrap getFirst() {
        try {
            // ConcurrentHashMap keeps no insertion order, so with several entries any one may be
            // returned. An empty map gives NoSuchElementException, which is rethrown as
            // StructuralException.
            return exists.get(exists.keySet().stream().findFirst().get());

        } catch (NullPointerException | NoSuchElementException e) {
            throw new StructuralException("The default Bootstrap instance cannot be obtained from the Bootstrap factory,Reason may be that instance to not Bootstraps trust or no BootstrapId specified");
        }
    }

    /**
     * 是否由唯一实例
     */
    public boolean isUniqueness() {
        return exists.size() == 1;
    }

    public boolean contains(Object key) {
        return exists.containsKey(key);
    }
    public Bootstrap get(Object key) {
        return exists.get(key);
    }

    public Bootstrap put(Object bootStrapId, Bootstrap bootstrap) {
        exists.put(bootStrapId, bootstrap);
        return bootstrap;
    }

    /**
     * This removes the entry only; the bootstrap is not closed.
     */
    public void unload(String bootstrapId) {
        exists.remove(bootstrapId);
    }

    public static Set<Object> keys() {
        return exists.keySet();
    }
}
