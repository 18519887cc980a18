/*
 * Binds the unabo.* settings: the enable flag, whether to print the version (default true), and
 * the lists of SQL and NoSQL instances, with Lombok generating the accessors.
 */
package online.pritalia.unabo.extend.spring;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "unabo")
public class UnaboProperties {

    boolean enable;
    boolean showVersion = true;

    List<SqlInstance> sqlInstances;

    List<NosqlInstance> nosqlInstances;
}
