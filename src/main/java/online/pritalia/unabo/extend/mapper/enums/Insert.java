/*
 * Runtime method annotation with a string value; it carries @Update, so @Update is readable from
 * this annotation's type.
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
@Update
public @interface Insert {
    String value() default "";
}
