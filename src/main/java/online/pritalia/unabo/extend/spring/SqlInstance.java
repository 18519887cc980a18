/*
 * One entry of unabo.sql-instances: the bean id, the connection and pool settings, an optional
 * init script run at start, the transaction factory to bind and the mapper packages to scan.
 */
package online.pritalia.unabo.extend.spring;

import java.io.File;
import java.util.List;

import lombok.Data;

import online.pritalia.unabo.api.structure.Configuration;

@Data
public class SqlInstance {

    String id;
    Configuration.DriverOption driverOption;
    String url;
    String username;
    String password;
    boolean showSql;
    boolean format;
    int maxActive = 8;
    String validationQuery;
    boolean removeAbandoned;
    Configuration.DatasourceType datasourceType = Configuration.DatasourceType.Druid;
    List<String> mapperLocations;
    File initSql;
    Configuration.TransactionFactoryEnum transaction;
}
