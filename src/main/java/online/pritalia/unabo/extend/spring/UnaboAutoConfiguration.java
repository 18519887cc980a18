/*
 * Spring Boot auto-configuration that runs only in a web application with unabo.enable set to
 * true, and turns each configured SQL or NoSQL instance into a bootstrap registered as a singleton
 * bean under the instance id. The constructor only optionally prints the version. All loading
 * happens in setBeanFactory, because registering beans needs the factory. For SQL instances it may
 * also run an init script and bind a transaction factory. When that factory is the Spring-managed
 * one, it also registers a DataSourceTransactionManager bean definition over the same data source.
 */
package online.pritalia.unabo.extend.spring;

import com.mhdt.Console;
import com.mhdt.Print;
import com.mhdt.degist.Validate;
import com.mhdt.io.FileIO;
import com.mhdt.toolkit.Reflect;

import java.io.IOException;
import java.util.List;

import online.pritalia.unabo.Version;
import online.pritalia.unabo.extend.spring.transaction.SpringManagedTransactionFactory;
import online.pritalia.unabo.nosql.Bootstrap;
import online.pritalia.unabo.sql.factory.Unabo;
import online.pritalia.unabo.template.transaction.TransactionFactory;

import org.fusesource.jansi.Ansi;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessorAdapter;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

@Configuration
@EnableConfigurationProperties({UnaboProperties.class})
@ConditionalOnWebApplication
@ConditionalOnProperty(prefix = "unabo", value = "enable", matchIfMissing = false)
public class UnaboAutoConfiguration extends InstantiationAwareBeanPostProcessorAdapter implements BeanFactoryAware {


    UnaboProperties unaboProperties;
    private ConfigurableListableBeanFactory beanFactory;

    // The properties are bound from the "unabo" prefix. showVersion defaults to true, so the
    // version is printed unless it is switched off. An IOException is rethrown unchecked, which
    // makes startup fail.
    public UnaboAutoConfiguration(UnaboProperties unaboProperties) {
        this.unaboProperties = unaboProperties;
        if (this.unaboProperties.showVersion) {
            try {
                Version.printVersion();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // Only the first factory handed in is used; later calls return at once, so instances are
        // never loaded twice.
        if (this.beanFactory != null) {
            return;
        }
        // The cast assumes a ConfigurableListableBeanFactory. registerSingleton needs it, and
        // initInstance later casts the same object to BeanDefinitionRegistry.
        this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
        // This only warns; both bootstrap methods return early on a null list, so startup goes on
        // with no data sources.
        if (unaboProperties.getSqlInstances() == null && unaboProperties.getNosqlInstances() == null) {
            Print.warn("If no data source is configured, use sql-instances or nosql-instances to configure data sources");
        }
        // SQL instances load before NoSQL ones. A reflection error from sqlBootstrap is only
        // printed, and it also skips nosqlBootstrap and any remaining SQL instances.
        try {
            sqlBootstrap();
            nosqlBootstrap();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // This relies on beanFactory already being set, because registerSingletonBean dereferences it.
    public void sqlBootstrap() throws InstantiationException, IllegalAccessException {

        List<SqlInstance> sqlInstances = unaboProperties.getSqlInstances();
        if (sqlInstances == null)return;
        for (SqlInstance unaboInstance : sqlInstances) {
            initInstance(unaboInstance);
        }
        // The blank line separates this group's console messages from what follows.
        System.out.println();
    }

    public void nosqlBootstrap() {

        List<NosqlInstance> nosqlInstances = unaboProperties.getNosqlInstances();
        if (nosqlInstances == null)return;
        for (NosqlInstance nosqlInstance : nosqlInstances) {
            initInstance(nosqlInstance);
        }
        System.out.println();
    }

    // The instance id is both the loader key and the bean name; the lambda copies each configured
    // value into the NoSQL settings.
    private void initInstance(NosqlInstance nosqlInstance) {
        Bootstrap bootstrap = Unabo.loadNosql(nosqlInstance.getId(), configuration -> {
            configuration.setIp(nosqlInstance.getIp());
            configuration.setPort(nosqlInstance.getPort());
            configuration.setSchema(nosqlInstance.getSchema());
            configuration.setUsername(nosqlInstance.getUsername());
            configuration.setPassword(nosqlInstance.password);
            configuration.setLogformat(nosqlInstance.isLogFormat());
            configuration.setShowLog(nosqlInstance.isShowLog());
            configuration.setTransactionFactory(nosqlInstance.getTransactionFactory());
        });
        registerSingletonBean(nosqlInstance.getId(), bootstrap);
    }


    // The lambda copies the configured driver, connection, pool and mapper settings into the SQL
    // configuration before the bootstrap is built.
    private void initInstance(SqlInstance unaboInstance) throws InstantiationException, IllegalAccessException {
        online.pritalia.unabo.api.Bootstrap bootstrap = Unabo.load(unaboInstance.getId(), configuration -> {
            configuration.setDriverOption(unaboInstance.getDriverOption());
            configuration.setUrl(unaboInstance.getUrl());
            configuration.setUsername(unaboInstance.getUsername());
            configuration.setPassword(unaboInstance.getPassword());
            configuration.setShowSql(unaboInstance.isShowSql());
            configuration.setMaxActive(unaboInstance.getMaxActive());
            configuration.setFormat(unaboInstance.isFormat());
            configuration.setValidationQuery(unaboInstance.getValidationQuery());
            configuration.setDatasourceType(unaboInstance.getDatasourceType());
            configuration.setMapperLocations(unaboInstance.getMapperLocations());
            configuration.setRemoveAbandoned(unaboInstance.isRemoveAbandoned());
        });

        // The script runs only when it names an existing regular file. Its text is split on every
        // ';', and each piece that holds more than white space is executed in order as an update.
        if (unaboInstance.getInitSql() != null && unaboInstance.getInitSql().exists() && unaboInstance.getInitSql().isFile()) {
            String[] sqls = FileIO.getContent(unaboInstance.getInitSql()).split(";");
            for (String sql : sqls) {
                if (!sql.trim().isEmpty()) {
                    bootstrap.createSQL(sql).update();
                }
            }
        }

        // When a transaction type is set, its class is instantiated reflectively and bound to the
        // template as the TransactionFactory.
        if (!Validate.isNullOrEmpty(unaboInstance.getTransaction())) {

            Class<?> classForTransaction = unaboInstance.getTransaction().getCls();
            bootstrap.manager()
                    .getTemplate()
                    .bindTransaction((TransactionFactory) Reflect.newInstance(classForTransaction));


            // For the Spring-managed factory, a DataSourceTransactionManager definition gets the
            // template's own data source as its constructor argument, so the manager drives the
            // same connections as the bootstrap.
            if (classForTransaction == SpringManagedTransactionFactory.class) {
                BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(DataSourceTransactionManager.class);
                GenericBeanDefinition definition = (GenericBeanDefinition) builder.getRawBeanDefinition();
                definition.getConstructorArgumentValues()
                        .addGenericArgumentValue(bootstrap.manager().getTemplate().getDataSource());
                BeanDefinitionRegistry registry = (BeanDefinitionRegistry) beanFactory;

                definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE);
                try {
                    // The bean name is the instance id followed by the simple class name, so each
                    // instance gets its own manager. Any exception from registration is swallowed,
                    // and the success message is then not printed.
                    registry.registerBeanDefinition(unaboInstance.getId() + DataSourceTransactionManager.class.getSimpleName(), definition);
                    Console.wrap()
                            .append(Console.Color.BLACK, Console.Color.SHELL_GRAY, " Unabo ")
                            .append(Console.Color.WHITE, Console.Color.PINK, " The SpringManagedTransactionFactory has been registered ", Ansi.Attribute.ITALIC)
                            .println();
                } catch (Exception e) {

                }
            } else {
                Console.wrap()
                        .append(Console.Color.BLACK, Console.Color.SHELL_GRAY, " Unabo ")
                        .append(Console.Color.WHITE, Console.Color.PINK, " The JdbcTransactionFactory has been registered ", Ansi.Attribute.ITALIC)
                        .println();
            }

        }
        // Registration comes last, so the bean already has its init script applied and its
        // transaction bound.
        registerSingletonBean(unaboInstance.getId(), bootstrap);
    }

    // If a bean of that name already exists, nothing is registered or printed, and the bootstrap
    // just built is not exposed as a bean.
    private void registerSingletonBean(String beanName, Object singletonObject) {
        if (!beanFactory.containsBean(beanName)) {
            beanFactory.registerSingleton(beanName, singletonObject);
            Console.wrap()
                    .append(Console.Color.BLACK, Console.Color.SHELL_GRAY, " Unabo ", Ansi.Attribute.INTENSITY_BOLD)
                    .append(Console.Color.WHITE, Console.Color.GREEN, " ⭐Injected ")
                    .append(Console.Color.WHITE, Console.Color.PINK, " " + beanName + " ")
                    .println();
        }
    }
}
