/*
 * Runtime annotation with a string value that goes on types, annotation types such as Select
 * included.
 */
package online.pritalia.unabo.extend.mapper.enums;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Sql {
    String value() default "";
}
