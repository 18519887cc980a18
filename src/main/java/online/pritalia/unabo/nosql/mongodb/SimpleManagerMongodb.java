/*
 * Holds one MongoDB connection's configuration and template, and answers schema, address and
 * logging questions from that configuration. The identifier is set and read from outside. When the
 * configuration names a transaction factory class, the constructor creates an instance of that
 * class by reflection and binds it to the template before the manager is used. It then prints a
 * banner. If the factory cannot be created, the error is rethrown unchecked, so construction
 * fails.
 */
package online.pritalia.unabo.nosql.mongodb;

import com.mhdt.Console;

import online.pritalia.unabo.nosql.ConfigurationNosql;
import online.pritalia.unabo.nosql.Manager;
import online.pritalia.unabo.nosql.mongodb.transaction.TransactionFactory;

import org.fusesource.jansi.Ansi;

/**
 * A class used to manage the connection settings of mongodb.
 */
public class SimpleManagerMongodb implements Manager<MongoDBTemplate> {
    /**
     * Opaque key assigned by the caller through setId; this class never reads it itself.
     */
    private Object id;
    private ConfigurationNosql configuration;
    private MongoDBTemplate mongodbTemplate;
    String lastCommand;

    public SimpleManagerMongodb(ConfigurationNosql mongodbConfiguration, MongoDBTemplate mongodbTemplate) {
        this.configuration = mongodbConfiguration;
        this.mongodbTemplate = mongodbTemplate;

        /*开启事务*/
        if (mongodbConfiguration.getTransactionFactory() != null) {
            try {
                // The configured class needs an accessible no-argument constructor and must
                // implement TransactionFactory, or the cast throws ClassCastException.
                this.mongodbTemplate.bindTransaction((TransactionFactory) mongodbConfiguration.getTransactionFactory().getCls().newInstance());
                Console.wrap().append(Console.Color.BLACK, Console.Color.WHITE, " Unabo ", Ansi.Attribute.INTENSITY_BOLD)
                        .append(Console.Color.WHITE, Console.Color.RED, " ⭐Transaction enabled ", Ansi.Attribute.INTENSITY_BOLD)
                        .println();
            } catch (InstantiationException | IllegalAccessException e) {
                // Wrapping the checked reflection errors makes a bad factory class fail the whole
                // constructor instead of leaving a manager without transactions.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public MongoDBTemplate getTemplate() {
        return mongodbTemplate;
    }

    @Override
    public String getSchema() {
        return configuration.getSchema();
    }

    @Override
    public void setId(Object id) {
        this.id = id;
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public String getUrl() {
        return configuration.getIp() + ":" + configuration.getPort();
    }

    @Override
    public boolean isShowLog() {
        return configuration.isShowLog();
    }

    @Override
    public boolean isLogFormat() {
        return configuration.isLogformat();
    }

    @Override
    public ConfigurationNosql getConfigurationNosql() {
        return configuration;
    }
}
