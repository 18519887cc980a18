/*
 * Holds the state of one MongoDB operation: target schema and collection, entity or map payloads,
 * field selection, conditions and the Bson filter, insert and update models, limit, sort, aliases
 * and aggregation sets. Lombok's @Data supplies the other accessors, while the hand-written
 * getters fill missing values lazily and cache them in their fields. getTableName, getSchema and
 * getPrimaryKey all go through getEntityClass, so setting an entity, its entities or its class is
 * enough for them to resolve.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mhdt.degist.Validate;
import com.mhdt.toolkit.Assert;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.UpdateOneModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import lombok.Data;

import online.pritalia.unabo.api.condition.Condition;
import online.pritalia.unabo.api.structure.enums.QueryType;
import online.pritalia.unabo.api.structure.enums.ResultType;
import online.pritalia.unabo.nosql.Manager;
import online.pritalia.unabo.sql.factory.Unabo;
import online.pritalia.unabo.template.jpa.JPA;

import org.bson.Document;
import org.bson.conversions.Bson;

@Data
public class ChannelContext {

    private Manager<MongoDBTemplate> manager;

    private QueryType queryType;

    private ResultType resultType;

    private List<String> fields;
    private List<String> exceptFields;

    private String schema;

    private String tableName;

    private Object entity;
    private Collection<?> entities;
    private Class<?> entityClass;


    private Map<String, Object> map;
    private Collection<Map<String, Object>> maps;

    private List<String> commonFields;

    private JPA.PrimaryKey primaryKey;

    private List<Condition> conditions = new LinkedList<>();

    private Bson filter = new Document();
    private Document insert;
    private List<InsertOneModel<Document>> inserts;

    private Bson update;
    private List<UpdateOneModel<Document>> updates;
    /**
     * Two slots, both null until the caller fills them.
     */
    private Integer[] limit = new Integer[2];
    private Document sort = new Document();
    private Map<String, String> alias = new HashMap<>();

    private int bufferSize;
    private String copyTo;

    private String viewName;

    List<AggItem> aggs = new ArrayList<>();

    private Set<String> groups = new HashSet<>();

    private Set<String> avg = new HashSet<>();

    private Set<String> max = new HashSet<>();

    private Set<String> min = new HashSet<>();

    private Set<String> sum = new HashSet<>();

    private Set<String> count = new HashSet<>();

    private Consumer<List<Document>> streamConsumer;


    public ChannelContext(Manager<MongoDBTemplate> manager) {
        this.manager = manager;
    }

    public <T extends Map<String, Object>> void setEntityMap(T map) {
        this.map = map;
    }


    public <T extends Map<String, Object>> void setEntityMaps(Collection<T> maps) {
        // The cast is unchecked but holds, since every T is a Map<String, Object>; the collection
        // is stored as given.
        this.maps = (Collection<Map<String, Object>>) maps;
    }

    /**
     * A null argument keeps the previous list; Arrays.asList wraps the array, so later writes to
     * that array show through here.
     */
    public void setExceptFields(String... fields) {
        if (fields != null)
            this.exceptFields = Arrays.asList(fields);
    }

    public void setFields(String[] fields) {
        if (fields != null)
            this.fields = Arrays.asList(fields);
    }

    /**
     * Takes the class from entityClass, then entity, then the first element of entities. Once
     * found it is cached, so setting a different entity later does not change the answer.
     */
    public Class<?> getEntityClass() {
        if (entityClass != null)
            return entityClass;

        if (entity != null)
            return entityClass = entity.getClass();

        if (entities != null && entities.size() > 0)
            return entityClass = entities.stream().findFirst().get().getClass();

        return null;
    }

    /**
     * Stays null while no entity class can be found; each call then tries again.
     */
    public JPA.PrimaryKey getPrimaryKey() {
        if (primaryKey != null)
            return primaryKey;

        Class<?> cls = getEntityClass();
        if (cls != null)
            primaryKey = this.getPrimaryKey(cls);

        return primaryKey;
    }

    /**
     * Only reached with a non-null class from getPrimaryKey, so the assertion guards direct
     * misuse.
     */
    private JPA.PrimaryKey getPrimaryKey(Class<?> entityClass) {
        Assert.notNull(entityClass, "Entry class is null");
        return JPA.getId(entityClass);
    }

    public <T> void setEntities(Collection<T> entities) {
        this.entities = entities;
    }

    public void addCondition(Condition condition) {
        // The field starts as a LinkedList, but the generated setter can set it to null, so it is
        // rebuilt here.
        if (conditions == null)
            conditions = new ArrayList<>();
        conditions.add(condition);
    }

    public String getUrl() {
        return manager.getUrl();
    }

    /**
     * Merges into the existing map instead of replacing it: keys already present are overwritten,
     * others are kept.
     */
    public void setAlias(Map<String, String> alias) {
        this.alias.putAll(alias);
    }

    public String getTableName() {
        // An empty string counts as unset, so the name is then derived from the entity class and
        // cached.
        if (!Validate.isNullOrEmpty(tableName))
            return tableName;
        Class<?> entryClass = getEntityClass();
        if (entryClass != null)
            tableName = Unabo.tableNameByClass(entryClass);

        return tableName;
    }

    public String getSchema() {
        if (!Validate.isNullOrEmpty(schema))
            return schema;
        Class<?> entryClass = getEntityClass();
        if (entryClass != null)
            schema = Unabo.schema(entryClass);

        // Falls back to the template's schema when the entity class gives none or no class is
        // known.
        if (Validate.isNullOrEmpty(schema))
            schema = manager.getTemplate().getSchema();

        return schema;
    }


    public void setViewName(String viewName) {
        this.viewName = viewName;
    }


    /**
     * Pairs a name with its Bson expression for the entries collected in aggs.
     */
    @Data
    static class AggItem {

        String name;

        Bson bson;

        public AggItem(String name, Bson bson) {
            this.name = name;
            this.bson = bson;
        }
    }
}
