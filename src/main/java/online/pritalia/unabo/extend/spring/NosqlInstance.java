/*
 * One entry of unabo.nosql-instances: the bean id, where and as whom to connect, logging and the
 * transaction factory.
 */
package online.pritalia.unabo.extend.spring;

import lombok.Data;

import online.pritalia.unabo.api.structure.Configuration;

@Data
public class NosqlInstance {

    String id;
    String ip;
    Integer port;
    String schema;
    String username;
    String password;
    boolean showLog;
    boolean logFormat;
    Configuration.TransactionFactoryEnum transactionFactory;
}
