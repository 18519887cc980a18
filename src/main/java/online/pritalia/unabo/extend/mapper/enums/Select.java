/*
 * Runtime method annotation with a string value; it carries @Sql, which @Sql permits because it
 * targets types, annotation types included.
 */
package online.pritalia.unabo.extend.mapper.enums;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Sql
public @interface Select {
    String value() default "";
}
