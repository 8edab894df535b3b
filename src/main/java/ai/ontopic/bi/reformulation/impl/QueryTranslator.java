/*
 * Turns a SQL SELECT string into an IQ wrapped in a ConversionResult. The SQL is parsed into an
 * Expression2 by a DualQueryParser when an empty metadata lookup was given, and by a
 * SingleQueryParser otherwise. Parse failures are reported to the callback and rethrown as
 * ConfigurationException. The expression's unqualified attributes, each of which must be a
 * Variable, become the arguments of a fresh answer atom whose predicate has one abstract root DB
 * type per column. The IQ pairs that atom with the expression's tree, built with the singletons
 * that the parse returned rather than those given to the constructor.
 */
package ai.ontopic.bi.reformulation.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import it.unibz.inf.ontop.dbschema.MetadataLookup;
import it.unibz.inf.ontop.dbschema.QuotedID;
import it.unibz.inf.ontop.exception.InvalidQueryException;
import it.unibz.inf.ontop.exception.MinorOntopInternalBugException;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.injection.OptimizationSingletons;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.spec.sqlparser.DualQueryParser;
import it.unibz.inf.ontop.spec.sqlparser.ParsedSelectQuery;
import it.unibz.inf.ontop.spec.sqlparser.QueryParser;
import it.unibz.inf.ontop.spec.sqlparser.SingleQueryParser;
import it.unibz.inf.ontop.spec.sqlparser.exception.UnsupportedSelectQueryException;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.util.UUID;
import java.util.stream.IntStream;

import lombok.SneakyThrows;

import net.sf.jsqlparser.JSQLParserException;

import ai.ontopic.bi.reformulation.api.ConversionResult;
import ai.ontopic.bi.reformulation.api.ExecutionFactory;
import ai.ontopic.bi.reformulation.api.ReformulationCallback;
import ai.ontopic.bi.reformulation.error.ConfigurationException;
import ai.ontopic.bi.reformulation.expression.Expression2;
import ai.ontopic.bi.reformulation.module.PostgresTypeFactorySpecializer;

public final class QueryTranslator implements ExecutionFactory {
    
    /**
     * Taken from the specializer once at construction and handed to both kinds of parser.
     */
    private final OptimizationSingletons generatedSingletons;
    private final OptimizationSingletons singletons;
    private final MetadataLookup metadataLookup;
    private final MetadataLookup emptyMetadataLookup;
    
    /**
     * emptyMetadataLookup decides which parser is built, and singletons is only handed to the
     * parser when emptyMetadataLookup is non-null.
     */
    public QueryTranslator(PostgresTypeFactorySpecializer specializer, OptimizationSingletons singletons, MetadataLookup metadataLookup, MetadataLookup emptyMetadataLookup) {
        this.generatedSingletons = specializer.getGeneratedOptimizationSingletons();
        this.singletons = singletons;
        this.metadataLookup = metadataLookup;
        this.emptyMetadataLookup = emptyMetadataLookup;
    }

    /**
     * With no emptyMetadataLookup the single-lookup parser is always chosen, so the null singletons
     * is never read.
     */
    public QueryTranslator(PostgresTypeFactorySpecializer specializer, MetadataLookup metadataLookup) {
        this(specializer, null, metadataLookup, null);
    }

	/**
	 * SneakyThrows lets checked exceptions that the catch below does not handle leave without
	 * being declared.
	 */
	@Override
	@SneakyThrows
	public final ConversionResult createQueryExecution(String sql, ReformulationCallback listener) throws ConfigurationException {
        ParsedSelectQuery parsed;
        try {
            // Parse (from SQL to the internal algebra)
            QueryParser parser = emptyMetadataLookup != null
                    ? new DualQueryParser(emptyMetadataLookup, singletons, metadataLookup, generatedSingletons)
                    : new SingleQueryParser(metadataLookup, generatedSingletons);
            parsed = parser.parse(sql);
		} catch (JSQLParserException | UnsupportedSelectQueryException | InvalidQueryException e) {
			// The callback receives the original parser exception before it is wrapped, so
			// listeners see its real type.
			listener.onError(e);
            // The message embeds the exception's toString, so the parser's own description travels
            // with the ConfigurationException.
            throw new ConfigurationException("Unsupported expression for :\n" + e);
        }

        var expression = parsed.getExpression();
        // This local shadows the field, so the parser decides which singletons build the atom and
        // the IQ.
        OptimizationSingletons singletons = parsed.getSingletons();
        CoreSingletons coreSingletons = singletons.getCoreSingletons();

        // The column order of the answer atom follows the iteration order of the
        // unqualified-attribute map.
        var variables = getVariables(expression);
		var arity = variables.size();
		// A random UUID gives each translation its own predicate name, even for identical SQL.
		var ansPredicate = createAnsPredicate(arity, coreSingletons);
        var projectionAtom = coreSingletons.getAtomFactory().getDistinctVariableOnlyDataAtom(ansPredicate, variables);

        return new ConversionResult(coreSingletons.getIQFactory().createIQ(projectionAtom, expression.getTree()), singletons, parsed.isPrimary());
    }

    private static ImmutableList<Variable> getVariables(Expression2 expression) {
        ImmutableMap<QuotedID, ImmutableTerm> map = expression.getAttributes().getUnqualifiedAttributes();
        // An empty attribute map passes this check and gives an arity of zero.
        if (!map.values().stream().allMatch(t -> t instanceof Variable)) {
            throw new MinorOntopInternalBugException("All the attributes were expected to be bound to a variable for a SELECT query");
        }

        // The cast cannot fail, because the check above has rejected any non-Variable term.
        return map.values().stream().map(t -> (Variable) t).collect(ImmutableCollectors.toList());
    }

    private static AnsPredicate createAnsPredicate(int arity, CoreSingletons coreSingletons) {
        var rootDbType = coreSingletons.getTypeFactory().getDBTypeFactory().getAbstractRootDBType();
        // Every position gets the same abstract root type, so an arity of 3 gives a list of three
        // references to one type object.
        return new AnsPredicate(UUID.randomUUID(), IntStream.range(0, arity).boxed().map(i -> rootDbType).collect(ImmutableCollectors.toList()));
    }

    /**
     * Uses the same parser choice as createQueryExecution but catches no parse errors, and
     * SneakyThrows lets a JSQLParserException pass to the caller undeclared.
     */
    @SneakyThrows
    private ParsedSelectQuery parseSql(String sql) {
        // Parse (from SQL to the internal algebra)
        QueryParser parser = emptyMetadataLookup != null
                ? new DualQueryParser(emptyMetadataLookup, singletons, metadataLookup, generatedSingletons)
                : new SingleQueryParser(metadataLookup, generatedSingletons);
        return parser.parse(sql);
    }


}
