/*
 * Takes connections through Spring's DataSourceUtils, so a statement inside a Spring transaction
 * uses that transaction's connection and commits or rolls back with it.
 */
package online.pritalia.unabo.extend.spring.transaction;

import java.sql.Connection;

import javax.sql.DataSource;

import online.pritalia.unabo.template.transaction.TransactionFactory;

import org.springframework.jdbc.datasource.DataSourceUtils;

public class SpringManagedTransactionFactory implements TransactionFactory {

    @Override
    public Connection getConnection(DataSource dataSource) {
        return DataSourceUtils.getConnection(dataSource);
    }

    @Override
    public void releaseConnection(Connection connection, DataSource dataSource) {
        DataSourceUtils.releaseConnection(connection, dataSource);
    }
}
