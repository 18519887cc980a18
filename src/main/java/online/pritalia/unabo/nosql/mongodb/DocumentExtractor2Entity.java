/*
 * Consumer of query results that holds a target entity class and a list; accept prints each
 * received object to standard output.
 */
package online.pritalia.unabo.nosql.mongodb;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class DocumentExtractor2Entity<T> implements Consumer<Object> {

    Class<T> cls;
    List<T> list = new ArrayList<>();

    public DocumentExtractor2Entity(Class<T> cls) {
        this.cls = cls;
    }

    @Override
    public void accept(Object object) {
        System.out.println(object);
    }
}
