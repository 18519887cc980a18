/*
 * Mutable settings for a NoSQL connection: host, port, credentials, schema, logging switches and
 * transaction factory. Container.load passes a fresh instance to the caller's consumer to fill
 * before building the bootstrap.
 */
package online.pritalia.unabo.nosql;

import online.pritalia.unabo.api.structure.Configuration;

public interface ConfigurationNosql {

    void setIp(String ip);

    String getIp();

    void setPort(Integer port);

    Integer getPort();

    void setUsername(String username);

    void setPassword(String password);

    void setSchema(String schema);

    String getSchema();

    void setShowLog(Boolean showLog);

    boolean isShowLog();

    void setLogformat(Boolean logformat);

    boolean isLogformat();

    String getUsername();

    String getPassword();


    void setTransactionFactory(Configuration.TransactionFactoryEnum transactionFactory);

    Configuration.TransactionFactoryEnum getTransactionFactory();

}
