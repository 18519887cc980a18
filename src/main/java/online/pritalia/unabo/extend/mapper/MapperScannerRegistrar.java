/*
 * Imported by UnaboMapperScan. For each entry of unabo.sql-instances it scans the packages in
 * mapper-locations for interfaces with methods annotated Select, Insert, Update or Delete, and
 * registers one JDK proxy bean per interface, named like a component. The proxy's calls run
 * through a SqlProxyHandel on the bootstrap registered under that instance's id.
 */
package online.pritalia.unabo.extend.mapper;

import java.beans.Introspector;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import online.pritalia.unabo.api.Bootstrap;
import online.pritalia.unabo.extend.mapper.enums.Sql;
import online.pritalia.unabo.extend.mapper.enums.Update;
import online.pritalia.unabo.extend.spring.SqlInstance;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.ClassUtils;

public class MapperScannerRegistrar implements ImportBeanDefinitionRegistrar, EnvironmentAware {

    /**
     * Spring sets this through EnvironmentAware before registerBeanDefinitions runs; it is needed
     * for binding the instances and for resolving placeholders in scan locations.
     */
    private Environment environment;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        // With no unabo.sql-instances property the list is empty and no mapper bean is registered.
        List<SqlInstance> instances = Binder.get(environment)
                .bind("unabo.sql-instances", Bindable.listOf(SqlInstance.class))
                .orElse(Collections.emptyList());
        // Passing false turns off the default component filters, so only the include filter below
        // selects classes; isCandidateComponent is overridden because the default check rejects
        // interfaces.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false, environment) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isInterface();
            }
        };
        scanner.addIncludeFilter((reader, factory) -> reader.getAnnotationMetadata().hasAnnotatedMethods(Sql.class.getName())
                || reader.getAnnotationMetadata().hasAnnotatedMethods(Update.class.getName()));
        // The registry is cast so the supplier below can look up the bootstrap bean later; this
        // assumes the registry is also a bean factory.
        BeanFactory beanFactory = (BeanFactory) registry;
        for (SqlInstance instance : instances) {
            // An instance without mapper-locations contributes no mappers, but the other instances
            // are still scanned.
            if (instance.getMapperLocations() == null) continue;
            for (String location : instance.getMapperLocations()) {
                for (BeanDefinition candidate : scanner.findCandidateComponents(location)) {
                    Class<Object> mapper = (Class<Object>) ClassUtils.resolveClassName(candidate.getBeanClassName(), null);
                    // The bean name is the simple name with its first letter lowered, for example
                    // NoteMapper becomes noteMapper.
                    registry.registerBeanDefinition(Introspector.decapitalize(mapper.getSimpleName()),
                            BeanDefinitionBuilder.genericBeanDefinition(mapper, () -> {
                                // This runs when the mapper bean is created, not when it is
                                // registered, so the bootstrap bean named by the instance's id
                                // only has to exist by then. Each proxy gets its own handler.
                                ProxyHandel handel = new SqlProxyHandel(beanFactory.getBean(instance.getId(), Bootstrap.class));
                                // Methods declared by Object, such as toString and hashCode, go to
                                // the handler itself instead of process, which throws for any
                                // method without a SQL annotation.
                                return Proxy.newProxyInstance(mapper.getClassLoader(), new Class<?>[]{mapper},
                                        (proxy, method, args) -> method.getDeclaringClass() == Object.class
                                                ? method.invoke(handel, args) : handel.process(method, args));
                            }).getBeanDefinition());
                }
            }
        }
    }
}
