/*
 * Converts DB term types and lexical values into PostgreSQL-compatible ones. getCompatibleType
 * unwraps wrapped types and maps other types to the closest DB type of their natural RDF datatype;
 * getTypeName reports that type's lowercased name. convertName rewrites values of RDF-backed
 * types: xsd:dateTime lexicals by text replacement, booleans unchanged, and other datatypes by
 * building and simplifying the lexical-to-DB conversion function over the value.
 */
package ai.ontopic.bi.reformulation.impl;

import com.google.inject.Inject;

import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.term.DBConstant;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbolFactory;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.DBTypeFactory;
import it.unibz.inf.ontop.model.type.RDFDatatype;
import it.unibz.inf.ontop.model.vocabulary.XSD;

import java.util.Optional;

import ai.ontopic.bi.reformulation.dbtype.RDFDBTermType;
import ai.ontopic.bi.reformulation.dbtype.WrappedDBTermType;
import ai.ontopic.bi.reformulation.error.ReformulationRuntimeException;
import ai.ontopic.bi.reformulation.module.PostgresFactorySpecializer;

/**
 * Maps DB term types to PostgreSQL-compatible ones and rewrites lexical values for them.
 */
public class DefaultTypeConverter implements ai.ontopic.bi.reformulation.api.TypeConverter {
    
    /**
     * All three are set once at construction and used by the conversions below.
     */
    private final DBTypeFactory dbTypeFactory;
    private final DBFunctionSymbolFactory functionSymbolFactory;
    private final TermFactory termFactory;

    /**
     * Takes the type and function symbol factories from the given singletons; the term factory is
     * passed in separately.
     */
    public DefaultTypeConverter(CoreSingletons singletons, TermFactory termFactory) {
        dbTypeFactory = singletons.getTypeFactory().getDBTypeFactory();
        functionSymbolFactory = singletons.getDBFunctionsymbolFactory();
        this.termFactory = termFactory;
    }
    
    /**
     * Guice uses this constructor and takes the core singletons from the specializer.
     */
    @Inject
    protected DefaultTypeConverter(PostgresFactorySpecializer singletons, TermFactory termFactory) {
        this(singletons.getGeneratedCoreSingletons(), termFactory);
    }

    /**
     * The name comes from the compatible type, lowercased, so the exception from getCompatibleType
     * applies here too.
     */
    @Override
    public final String getTypeName(DBTermType type) {
        // Example: a wrapped type around a type named VARCHAR gives "varchar".
        return this.getCompatibleType(type).getName().toLowerCase();
    }

    /**
     * Wrapped types yield their inner type. Other types go through the closest DB type of their
     * natural RDF datatype, and types without one throw.
     */
    @Override
    public DBTermType getCompatibleType(DBTermType type) {
        // flatMap picks one branch. A WrappedDBTermType gives getWrappedType, and any other type
        // needs getNaturalRDFDatatype to be present. An empty result throws
        // ReformulationRuntimeException naming the type.
        return Optional.of(type)
                .flatMap(t -> t instanceof WrappedDBTermType
                        ? Optional.of(((WrappedDBTermType) t).getWrappedType())
                        :  t.getNaturalRDFDatatype().map(d -> d.getClosestDBType(dbTypeFactory)))
                .orElseThrow(() -> new ReformulationRuntimeException("Could not convert " + type.getName() + " into a PostgreSQL one"));  
    }

    private Optional<DBTermType> findDbType(DBTermType type) {
        return type instanceof WrappedDBTermType 
        ? Optional.of(((WrappedDBTermType) type).getWrappedType())
        :  type.getNaturalRDFDatatype().map(d -> d.getClosestDBType(dbTypeFactory));
    }

    /**
     * A null name returns null, and names for types that are not RDFDBTermType come back
     * unchanged.
     */
    @Override
    public final String convertName(String name, DBTermType type) {
        if (name == null) {
            return null;
        } else if (type instanceof RDFDBTermType) {
            // The RDF datatype behind the type decides how the value is rewritten.
            var datatype = ((RDFDBTermType) type).getRDFDatatype();

            var iri = datatype.getIRI();
            // Turns an xsd:dateTime lexical into a PostgreSQL timestamp literal: the 'T' separator
            // becomes a space and a "Z" offset becomes "+00:00".
            if (iri.equals(XSD.DATETIME) || iri.equals(XSD.DATETIMESTAMP)) {
                // Example: "2020-05-01T10:00:00Z" becomes "2020-05-01 10:00:00+00:00", while an
                // offset such as "+02:00" is kept as it is.
                return name
                        .replace('T', ' ')
                        .replace("Z", "+00:00");
            } else if (iri.equals(XSD.BOOLEAN)) {
                return name; // pass as-is
            } else {
                // The name is wrapped as a DB constant and run through the lexical-to-DB
                // conversion. Only a result that simplifies to a constant can be returned.
                var constant = termFactory.getDBConstant(name, type);
                var closestDBType = datatype.getClosestDBType(dbTypeFactory);

                // Simplifying over a constant argument may evaluate the conversion to a
                // DBConstant, and only then is its value returned.
                ImmutableTerm converted = termFactory.getImmutableFunctionalTerm(
                    functionSymbolFactory.getConversionFromRDFLexical2DBFunctionSymbol(closestDBType, datatype), constant)
                    .simplify();
                if (converted instanceof DBConstant) {
                    return ((DBConstant) converted).getValue();
                } else {
                    throw new RuntimeException("TODO: post-process the conversion");
                }
            }
        } else {
            return name;
        }
    }

    private String convertConstant(ImmutableTerm constant, RDFDatatype datatype) {
        ImmutableTerm converted = termFactory.getImmutableFunctionalTerm(
        		functionSymbolFactory.getConversionFromRDFLexical2DBFunctionSymbol(datatype.getClosestDBType(dbTypeFactory), datatype), constant)
                .simplify();
        if (converted instanceof DBConstant) {
            return ((DBConstant) converted).getValue();
        } else {
            throw new RuntimeException("TODO: post-process the conversion");
        }
    }
}
