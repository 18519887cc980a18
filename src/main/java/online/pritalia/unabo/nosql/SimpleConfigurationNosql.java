/*
 * The NoSQL settings Container fills through the caller's consumer.
 */
package online.pritalia.unabo.nosql;

import lombok.Data;

import online.pritalia.unabo.api.structure.Configuration;

/**
 * Lombok supplies the getters and the setters that are not written out below.
 */
@Data
public class SimpleConfigurationNosql implements ConfigurationNosql {

    private String ip;
    private Integer port;
    private String username;
    private String password;
    private String schema;
    private boolean showLog;
    private boolean logformat;
    private Configuration.TransactionFactoryEnum transactionFactory;

    /**
     * Takes a boxed Boolean as the interface requires, so a null argument fails on unboxing with a
     * NullPointerException.
     */
    @Override
    public void setShowLog(Boolean showLog) {
        this.showLog = showLog;
    }

    @Override
    public void setLogformat(Boolean logformat) {
        this.logformat = logformat;
    }
}
