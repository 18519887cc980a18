/*
 * Plain JDBC: each statement takes a fresh pooled connection in auto-commit and closes it after
 * use.
 */
package online.pritalia.unabo.template.transaction;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class JdbcTransactionFactory implements TransactionFactory {

    @Override
    public Connection getConnection(DataSource dataSource) throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public void releaseConnection(Connection connection, DataSource dataSource) throws SQLException {
        connection.close();
    }
}
