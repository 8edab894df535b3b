/*
 * Type converter that keeps concrete PostgreSQL column types and sends only wrapped, RDF-backed
 * and abstract types through DefaultTypeConverter's mapping.
 */
package ai.ontopic.bi.reformulation.impl;

import com.google.inject.Inject;

import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.type.DBTermType;

import ai.ontopic.bi.reformulation.dbtype.RDFDBTermType;
import ai.ontopic.bi.reformulation.dbtype.WrappedDBTermType;
import ai.ontopic.bi.reformulation.module.PostgresFactorySpecializer;

/**
 * Type converter for a PostgreSQL source: its own column types are already PostgreSQL ones and
 * are kept; only the server's wrapped and RDF types are converted.
 */
public class PostgresTypeConverter extends DefaultTypeConverter {

    @Inject
    protected PostgresTypeConverter(PostgresFactorySpecializer singletons, TermFactory termFactory) {
        super(singletons, termFactory);
    }

    @Override
    public DBTermType getCompatibleType(DBTermType type) {
        // getTypeName is final in the parent and calls getCompatibleType, so names follow this
        // override too. A concrete type gives its own name, lowercased, and never the parent's
        // exception.
        return type instanceof WrappedDBTermType || type instanceof RDFDBTermType || type.isAbstract()
                ? super.getCompatibleType(type)
                : type;
    }
}
