/*
 * Names the table and schema of an entity class; without it the table is the class's simple name
 * and the bootstrap's schema applies.
 */
package online.pritalia.unabo.template.jpa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name() default "";

    String schema() default "";
}
