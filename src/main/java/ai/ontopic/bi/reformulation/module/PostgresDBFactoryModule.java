/*
 * Guice module that wires Ontop's stock PostgreSQL implementations: DBFunctionSymbolFactory is
 * bound to PostgreSQLDBFunctionSymbolFactory, and an assisted-inject factory is installed so that
 * DBTypeFactory.Factory creates a PostgreSQLDBTypeFactory. PostgresFactorySpecializer hands a new
 * instance of this module to its base class.
 */
package ai.ontopic.bi.reformulation.module;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbolFactory;
import it.unibz.inf.ontop.model.term.functionsymbol.db.impl.PostgreSQLDBFunctionSymbolFactory;
import it.unibz.inf.ontop.model.type.DBTypeFactory;
import it.unibz.inf.ontop.model.type.impl.PostgreSQLDBTypeFactory;

public final class PostgresDBFactoryModule extends AbstractModule {

    @Override
    protected final void configure() {
        bind(DBFunctionSymbolFactory.class).to(PostgreSQLDBFunctionSymbolFactory.class);

        install(new FactoryModuleBuilder()
                .implement(DBTypeFactory.class, PostgreSQLDBTypeFactory.class)
                .build(DBTypeFactory.Factory.class));
    }
}
