/*
 * Runs SQL over one DataSource. Every statement takes its connection from the bound transaction
 * factory and hands it back afterwards, and its values are bound as JDBC parameters in order.
 * With showSql each statement is printed first, pretty-printed in the database's dialect when
 * format is on.
 */
package online.pritalia.unabo.template;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.util.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import online.pritalia.unabo.UnaboQueryException;
import online.pritalia.unabo.api.structure.Configuration;
import online.pritalia.unabo.template.transaction.JdbcTransactionFactory;
import online.pritalia.unabo.template.transaction.TransactionFactory;

public class SqlTemplate {

    private final DataSource dataSource;
    private final Configuration configuration;
    /**
     * Plain JDBC is used until bindTransaction swaps in another factory; every statement reads
     * this field when it takes and returns its connection.
     */
    private TransactionFactory transactionFactory = new JdbcTransactionFactory();

    public SqlTemplate(DataSource dataSource, Configuration configuration) {
        this.dataSource = dataSource;
        this.configuration = configuration;
    }

    /**
     * Only statements started after this call use the new factory.
     */
    public void bindTransaction(TransactionFactory transactionFactory) {
        this.transactionFactory = transactionFactory;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Returns the driver's count of affected rows.
     */
    public int update(String sql, Object... params) {
        return execute(sql, params, PreparedStatement::executeUpdate);
    }

    /**
     * Each row becomes a map from column label to value, in column order.
     */
    public List<Map<String, Object>> query(String sql, Object... params) {
        return execute(sql, params, statement -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            // The result set is closed here, before execute hands the connection back in its
            // finally block.
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    // JDBC columns are numbered from 1. Two columns with the same label share one
                    // map key, so the later value replaces the earlier, for example two columns
                    // both labelled id give one entry.
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    private <T> T execute(String sql, Object[] params, StatementCallback<T> callback) {
        if (configuration.isShowSql()) {
            System.out.println(configuration.isFormat() ? SQLUtils.format(sql, JdbcUtils.getDbType(configuration.getUrl(), null)) : sql);
        }
        try {
            // The connection stays outside try-with-resources so that the factory, not close,
            // decides its fate; a Spring-managed one stays open for its transaction.
            Connection connection = transactionFactory.getConnection(dataSource);
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // Values fill the placeholders in order from index 1. params must not be null, and
                // a count that differs from the placeholders fails in the driver.
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                return callback.apply(statement);
            } finally {
                // This runs whether the callback returns or throws, so the connection always goes
                // back. It is skipped only when getConnection itself failed, because then there is
                // nothing to release.
                transactionFactory.releaseConnection(connection, dataSource);
            }
        } catch (SQLException e) {
            // The checked SQLException becomes an unchecked UnaboQueryException that keeps the
            // driver's message, so callers need no throws clause.
            throw new UnaboQueryException(e.getMessage());
        }
    }

    /**
     * This exists because java.util.function.Function cannot throw the checked SQLException that
     * statement calls declare.
     */
    private interface StatementCallback<T> {
        T apply(PreparedStatement statement) throws SQLException;
    }
}
