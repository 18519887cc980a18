/*
 * Settings of a SQL data source, filled by the consumer given to Unabo.load: the driver, where and
 * as whom to connect, the Druid pool's settings, SQL logging and the mapper packages. Its nested
 * enums name the drivers, the pool kinds and the transaction factories.
 */
package online.pritalia.unabo.api.structure;

import java.util.List;

import lombok.Data;

import online.pritalia.unabo.extend.spring.transaction.SpringManagedTransactionFactory;
import online.pritalia.unabo.nosql.mongodb.transaction.MongoDBTransactionFactory;
import online.pritalia.unabo.template.transaction.JdbcTransactionFactory;

@Data
public class Configuration {

    private DriverOption driverOption;
    private String url;
    private String username;
    private String password;
    private boolean showSql;
    /**
     * Prints each statement pretty-printed when showSql is on.
     */
    private boolean format;
    private int maxActive = 8;
    private String validationQuery;
    private boolean removeAbandoned;
    private DatasourceType datasourceType = DatasourceType.Druid;
    private List<String> mapperLocations;

    /**
     * The JDBC driver class of each database.
     */
    public enum DriverOption {
        mysql("com.mysql.cj.jdbc.Driver"), postgresql("org.postgresql.Driver");

        private final String driverClassName;

        DriverOption(String driverClassName) {
            this.driverClassName = driverClassName;
        }

        public String getDriverClassName() {
            return driverClassName;
        }
    }

    /**
     * The connection pool kinds.
     */
    public enum DatasourceType {
        Druid
    }

    /**
     * The transaction factories: two for SQL bootstraps, one for NoSQL ones.
     */
    public enum TransactionFactoryEnum {
        JdbcTransactionFactory(JdbcTransactionFactory.class),
        SpringManagedTransactionFactory(SpringManagedTransactionFactory.class),
        MongoDBTransactionFactory(MongoDBTransactionFactory.class);

        private final Class<?> cls;

        TransactionFactoryEnum(Class<?> cls) {
            this.cls = cls;
        }

        public Class<?> getCls() {
            return cls;
        }
    }
}
