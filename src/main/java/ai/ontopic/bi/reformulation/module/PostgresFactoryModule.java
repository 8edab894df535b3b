/*
 * Guice module that replaces two Ontop factories with wrapped PostgreSQL-aware versions. The
 * constructor takes the PostgreSQL DBTypeFactory from the core singletons generated by
 * PostgresFactorySpecializer. configure then binds two objects: a PostgresDBFunctionSymbolFactory
 * built on the original function symbol factory, the type factory and the term type lookup, and a
 * DelegatingDBTypeFactoryFactory that combines the original DB type factory with the PostgreSQL
 * one.
 */
package ai.ontopic.bi.reformulation.module;

import com.google.inject.AbstractModule;

import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbolFactory;
import it.unibz.inf.ontop.model.type.DBTypeFactory;
import it.unibz.inf.ontop.model.type.TypeFactory;

import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;
import ai.ontopic.bi.reformulation.functions.PostgresDBFunctionSymbolFactory;
import ai.ontopic.bi.reformulation.impl.DelegatingDBTypeFactoryFactory;

public final class PostgresFactoryModule extends AbstractModule {

    private final TypeFactory originalTypeFactory;
    private final DBFunctionSymbolFactory originalDBFunctionSymbolFactory;
    private final DBTypeFactory pgDBTypeFactory;
    private final DBTermTypeLookup dbTermTypeLookup;

    public PostgresFactoryModule(
            TypeFactory originalTypeFactory, DBFunctionSymbolFactory originalDBFunctionSymbolFactory,
            PostgresFactorySpecializer wrappedPGFactorySpecializer,
            DBTermTypeLookup dbTermTypeLookup) {

        this.originalTypeFactory = originalTypeFactory;
        this.originalDBFunctionSymbolFactory = originalDBFunctionSymbolFactory;
        // Resolved once, at construction, so every binding made in configure uses this same
        // PostgreSQL DBTypeFactory.
        this.pgDBTypeFactory = wrappedPGFactorySpecializer.getGeneratedCoreSingletons().getTypeFactory().getDBTypeFactory();
        this.dbTermTypeLookup = dbTermTypeLookup;
    }

    @Override
    protected final void configure() {
        // Bound with toInstance, so each injection of these types receives the one object built
        // here rather than a new one.
        bind(DBFunctionSymbolFactory.class).toInstance(generateDBFunctionSymbolFactory());
        bind(DBTypeFactory.Factory.class).toInstance(generateDBTypeFactoryFactory());
    }

    protected final DBFunctionSymbolFactory generateDBFunctionSymbolFactory() {
        return new PostgresDBFunctionSymbolFactory(
                originalDBFunctionSymbolFactory,
                originalTypeFactory,
                dbTermTypeLookup);
    }

    protected final DBTypeFactory.Factory generateDBTypeFactoryFactory() {
        return new DelegatingDBTypeFactoryFactory(
                originalTypeFactory.getDBTypeFactory(),
                pgDBTypeFactory);
    }
}
