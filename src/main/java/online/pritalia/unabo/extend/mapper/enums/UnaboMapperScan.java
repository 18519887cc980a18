/*
 * Marker annotation for a type: putting it on a Spring configuration class imports
 * MapperScannerRegistrar, and subclasses of the annotated class inherit the annotation.
 */
package online.pritalia.unabo.extend.mapper.enums;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import online.pritalia.unabo.extend.mapper.MapperScannerRegistrar;

import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import({MapperScannerRegistrar.class})
public @interface UnaboMapperScan {
}
