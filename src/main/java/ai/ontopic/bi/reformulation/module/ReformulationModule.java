/*
 * Reads the connector settings once, at construction, and binds them along with the reformulation
 * components. The callback factory is generated through assisted inject, so each createCallback
 * call has the injector build a JsonQueryLogger.
 */
package ai.ontopic.bi.reformulation.module;

import ai.ontopic.bi.injection.BIConnectorConfiguration;
import ai.ontopic.bi.reformulation.api.CallbackFactory;
import ai.ontopic.bi.reformulation.api.IQTransformer;
import ai.ontopic.bi.reformulation.api.ReformulationCallback;
import ai.ontopic.bi.reformulation.api.ReformulatorFactory;
import ai.ontopic.bi.reformulation.api.TypeConverter;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;
import ai.ontopic.bi.reformulation.impl.DefaultTypeConverter;
import ai.ontopic.bi.reformulation.impl.IQTransformerImpl;
import ai.ontopic.bi.reformulation.impl.JsonQueryLogger;
import ai.ontopic.bi.reformulation.impl.PostgresIQTransformer;
import ai.ontopic.bi.reformulation.impl.PostgresTypeConverter;
import ai.ontopic.bi.reformulation.impl.ReformulatorFactoryImpl;
import ai.ontopic.bi.reformulation.typing.DbTermTypeProvider;

import ai.ontopic.bi.injection.BIConnectorSettings;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

/**
 * A Guice module with bindings for the reformulation components.
 * The type converter and IQ transformer bindings depend on the configured JDBC driver.
 */
public final class ReformulationModule extends AbstractModule {

    private final BIConnectorSettings settings;

    public ReformulationModule(BIConnectorConfiguration configuration) {
        settings = configuration.getSettings();
    }

    @Override
    protected final void configure() {
        bind(BIConnectorSettings.class).toInstance(settings);

        // The PostgreSQL branch is taken only when jdbc.driver exactly equals the PostgreSQL
        // driver class name. An absent property, or any other value such as a differently cased
        // name, falls through to the defaults.
        if (settings.getProperty("jdbc.driver").filter(it -> it.equals("org.postgresql.Driver")).isPresent()) {
            bind(TypeConverter.class).to(PostgresTypeConverter.class);
            bind(DBTermTypeLookup.class).to(DbTermTypeProvider.class);
            bind(IQTransformer.class).to(PostgresIQTransformer.class);
        }
        else {
            bind(TypeConverter.class).to(DefaultTypeConverter.class);
            // DBTermTypeLookup gets the same provider in both branches.
            bind(DBTermTypeLookup.class).to(DbTermTypeProvider.class);
            bind(IQTransformer.class).to(IQTransformerImpl.class);
        }

        // ReformulatorFactoryImpl serves every driver, so it is bound outside the branch.
        bind(ReformulatorFactory.class).to(ReformulatorFactoryImpl.class);

        // Assisted inject generates the CallbackFactory implementation, with JsonQueryLogger as
        // the concrete ReformulationCallback it returns.
        install(new FactoryModuleBuilder()
                .implement(
                        ReformulationCallback.class,
                        JsonQueryLogger.class)
                .build(
                        CallbackFactory.class)
        );
    }
}
