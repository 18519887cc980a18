/*
 * Write operations built from one or more maps for a named table, with field selection and a
 * primary key name set before insert, update or delete.
 */
package online.pritalia.unabo.nosql;

import java.util.Collection;

public interface QueryMap {

    <T> T insert();

    int delete();

    int update();

    QueryMap setFields(String... fields);

    QueryMap setFields(Collection<String> fields);

    QueryMap setExceptFields(String... fields);

    QueryMap setPrimary(String primaryKey);
}
