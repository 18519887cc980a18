/*
 * Query builder for one table. Conditions, aliases, field selection, sorting and limits are
 * chained before a terminal call. Terminal calls read results as entities, lists or maps, or
 * stream documents to a consumer in batches. The rest change the table: delete, clear, drop,
 * rename, copy, count, drop a column or create a view. Single-result reads return Optional rather
 * than null.
 */
package online.pritalia.unabo.nosql;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import online.pritalia.unabo.api.condition.Condition;
import online.pritalia.unabo.api.structure.enums.Sorts;

import org.bson.Document;

public interface QueryTable {

    QueryTable addCondition(Condition condition);

    QueryTable addCondition(Consumer<List<Condition>> conds);

    QueryTable alias(Map<String, String> alias);

    QueryTable setFields(String... fields);

    QueryTable setFields(List<String> fields);

    QueryTable setExceptFields(String... fields);

    QueryTable sort(Sorts sort, String... columns);

    <T> Optional<T> unique();

    <T> Optional<T> unique(Class<T> cls);

    <T> List<T> list();

    <T> List<T> list(Class<T> cls);

    <T> List<T> entities(Class<T> cls);


    <T extends Map<String, Object>> Optional<T> map();

    <T extends Map<String, Object>> List<T> maps();

    <T extends Map<String, Object>> List<T> maps(Map<String, String> reverseAlias);

    /**
     * The consumer receives each batch as a list of documents; the first argument sets how many
     * are fetched each time.
     */
    void stream(int queryAmountOfEachTime, Consumer<List<Document>> consumer);

    QueryTable limit(Integer... limitAndOffset);

    int delete();

    boolean isExsites();

    int clear();

    int drop();

    int rename(String newTableName);

    int copyTo(String newTableName);

    int count();

    void dropColumn(String column);

    void createView(String viewName);
}
