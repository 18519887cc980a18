/*
 * Hands a SQL statement its connection and takes it back afterwards, which decides whether the
 * statement joins a running transaction.
 */
package online.pritalia.unabo.template.transaction;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public interface TransactionFactory {

    Connection getConnection(DataSource dataSource) throws SQLException;

    void releaseConnection(Connection connection, DataSource dataSource) throws SQLException;
}
