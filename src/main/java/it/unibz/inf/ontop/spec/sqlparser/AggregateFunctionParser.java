/*
 * Translates jsqlparser aggregate calls (COUNT, SUM, AVG, MIN, MAX, and standard deviation and
 * variance in population and sample forms) into Ontop functional terms. COUNT is built directly as
 * a DB count term. Each of the others is wrapped in a placeholder DbTypeFunctionSymbol that the
 * constructor creates once. Each placeholder holds a builder that, given a DB type and the
 * argument term, yields the concrete typed aggregate. The getter methods pass the single argument
 * through the shared TermVisitor, choose the plain or DISTINCT symbol from the parsed call and
 * apply it, and getGenericDBFunction accepts STRING_AGG as its only DISTINCT function.
 */
package it.unibz.inf.ontop.spec.sqlparser;

import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.dbschema.QuotedIDFactory;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.term.ImmutableFunctionalTerm;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.DBTermType.Category;
import it.unibz.inf.ontop.model.type.TermType;
import it.unibz.inf.ontop.spec.sqlparser.exception.InvalidSelectQueryRuntimeException;
import it.unibz.inf.ontop.spec.sqlparser.exception.UnsupportedSelectQueryRuntimeException;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.util.List;
import java.util.Optional;

import ai.ontopic.bi.reformulation.typing.DbTypeFunctionSymbol;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.statement.select.AllColumns;

/**
 * Parses jsqlparser {@link net.sf.jsqlparser.expression.Function} instances
 *
 */
public final class AggregateFunctionParser extends ExpressionParser {


    /**
     * Placeholder aggregate symbols, each paired with a DISTINCT twin, except MIN and MAX, which
     * have a single symbol each because the DISTINCT flag is never consulted for them. All are
     * built once in the constructor and reused by every call.
     */
    private final DbTypeFunctionSymbol sumFunction;
    private final DbTypeFunctionSymbol distinctSumFunction;
    private final DbTypeFunctionSymbol avgFunction;
    private final DbTypeFunctionSymbol distinctAvgFunction;
    private final DbTypeFunctionSymbol stddevPopFunction;
    private final DbTypeFunctionSymbol distinctStddevPopFunction;
    private final DbTypeFunctionSymbol stddevSampFunction;
    private final DbTypeFunctionSymbol distinctStddevSampFunction;
    private final DbTypeFunctionSymbol varPopFunction;
    private final DbTypeFunctionSymbol distinctVarPopFunction;
    private final DbTypeFunctionSymbol varSampFunction;
    private final DbTypeFunctionSymbol distinctVarSampFunction;
    private final DbTypeFunctionSymbol minFunction;
    private final DbTypeFunctionSymbol maxFunction;


    public AggregateFunctionParser(QuotedIDFactory idFactory, CoreSingletons coreSingletons) {
        super(idFactory, coreSingletons);

        // Declares one argument whose type is the root DB type, so an argument of any DB type fits
        // the placeholder symbols.
        ImmutableList<TermType> singletonTermTypeList = ImmutableList.of(
                coreSingletons.getTypeFactory().getDBTypeFactory().getAbstractRootDBType());

        /*
         * NB: integer arguments are cast to the decimal type.
         */
        DBTermType decimalDatatype = coreSingletons.getTypeFactory().getDBTypeFactory().getDBDecimalType();

        // SUM keeps the argument's own type t as its result type and does no integer-to-decimal
        // cast. The last flag of getDBSum is the DISTINCT flag, false here and true in
        // distinctSumFunction.
        sumFunction = new DbTypeFunctionSymbol("NOT_YET_TYPED_SUM", singletonTermTypeList,
                        (t, term) -> termFactory.getDBSum(term, t, false));
        distinctSumFunction = new DbTypeFunctionSymbol("NOT_YET_TYPED_DISTINCT_SUM", singletonTermTypeList,
                        (t, term) -> termFactory.getDBSum(term, t, true));
        // When the argument type t is in the INTEGER category, the term is first cast from t to
        // the decimal type and the average is typed as decimal. Any other type is averaged as is
        // with type t, so AVG over an integer column yields a decimal-typed term, while AVG over a
        // non-integer column keeps that column's type.
        avgFunction = new DbTypeFunctionSymbol("NOT_YET_TYPED_AVG", singletonTermTypeList, (t, term) -> {
            if (t.getCategory().equals(Category.INTEGER)) {
                return termFactory.getDBAvg(
                        termFactory.getDBCastFunctionalTerm(t, decimalDatatype, term),
                        decimalDatatype, false);
            }
            else
                return termFactory.getDBAvg(term, t, false);
        });
        distinctAvgFunction = new DbTypeFunctionSymbol("NOT_YET_TYPED_DISTINCT_AVG", singletonTermTypeList, (t, term) -> {
            if (t.getCategory().equals(Category.INTEGER)) {
                return termFactory.getDBAvg(
                        termFactory.getDBCastFunctionalTerm(t, decimalDatatype, term),
                        decimalDatatype, true);
            }
            else
                return termFactory.getDBAvg(term, t, true);
        });
        // Standard deviation follows the same integer-to-decimal rule as AVG. Of the two
        // getDBStdev flags, the first is true in the *_POP symbols and false in the *_SAMP ones,
        // and the second is true only in the DISTINCT symbols. For example,
        // distinctStddevSampFunction passes false, true.
        stddevPopFunction = new DbTypeFunctionSymbol("NOT_YET_TYPED_STDDEV_POP", singletonTermTypeList, (t, term) -> {
            if (t.getCategory().equals(Category.INTEGER)) {
                return termFactory.getDBStdev(
                        termFactory.getDBCastFunctionalTerm(t, decimalDatatype, term),
                        decimalDatatype, true, false);
            }
            else
                return termFactory.getDBStdev(term, t, true, false);
        });
        distinctStddevPopFunction = new DbTypeFunctionSymbol("NOT_YET_TYPED_DISTINCT_STDDEV_POP", singletonTermTypeList, (t, term) -> {
            if (t.getCategory().equals(Category.INTEGER)) {
                return termFactory.getDBStdev(
                        termFactory.getDBCastFunctionalTerm(t, decimalDatatype, term),
                        decimalDatatype, true, true);
            }
            else
                return termFactory.getDBStdev(term, t, true, true);
        });
        stddevSampFunction = new DbTypeFunctionSymbol("NOT_YET_TYPED_STDDEV_SAMP", singletonTermTypeList, (t, term) -> {
            if (t.getCategory().equals(Category.INTEGER)) {
                return termFactory.getDBStdev(
                        termFactory.getDBCastFunctionalTerm(t, decimalDatatype, term),
                        decimalDatatype, false, false);
            }
            else
                return termFactory.getDBStdev(term, t, false, false);
        });
        distinctStddevSampFunction = new DbTypeFunctionSymbol("NOT_YET_TYPED_DISTINCT_STDDEV_SAMP", singletonTermTypeList, (t, term) -> {
            if (t.getCategory().equals(Category.INTEGER)) {
                return termFactory.getDBStdev(
                        termFactory.getDBCastFunctionalTerm(t, decimalDatatype, term),
                        decimalDatatype, false, true);
            }
            else
                return termFactory.getDBStdev(term, t, false, true);
        });
        // The variance symbols mirror the standard-deviation ones: getDBVariance takes the same
        // population and DISTINCT flags in the same order, with the same integer-to-decimal cast.
        varPopFunction = new DbTypeFunctionSymbol("NOT_YET_TYPED_VAR_POP", singletonTermTypeList, (t, term) -> {
            if (t.getCategory().equals(Category.INTEGER)) {
                return termFactory.getDBVariance(
                        termFactory.getDBCastFunctionalTerm(t, decimalDatatype, term),
                        decimalDatatype, true, false);
            }
            else
                return termFactory.getDBVariance(term, t, true, false);
        });
        distinctVarPopFunction = new DbTypeFunctionSymbol("NOT_YET_TYPED_DISTINCT_VAR_POP", singletonTermTypeList, (t, term) -> {
            if (t.getCategory().equals(Category.INTEGER)) {
                return termFactory.getDBVariance(
                        termFactory.getDBCastFunctionalTerm(t, decimalDatatype, term),
                        decimalDatatype, true, true);
            }
            else
                return termFactory.getDBVariance(term, t, true, true);
        });
        varSampFunction = new DbTypeFunctionSymbol("NOT_YET_TYPED_VAR_SAMP", singletonTermTypeList, (t, term) -> {
            if (t.getCategory().equals(Category.INTEGER)) {
                return termFactory.getDBVariance(
                        termFactory.getDBCastFunctionalTerm(t, decimalDatatype, term),
                        decimalDatatype, false, false);
            }
            else
                return termFactory.getDBVariance(term, t, false, false);
        });
        distinctVarSampFunction = new DbTypeFunctionSymbol("NOT_YET_TYPED_DISTINCT_VAR_SAMP", singletonTermTypeList, (t, term) -> {
            if (t.getCategory().equals(Category.INTEGER)) {
                return termFactory.getDBVariance(
                        termFactory.getDBCastFunctionalTerm(t, decimalDatatype, term),
                        decimalDatatype, false, true);
            }
            else
                return termFactory.getDBVariance(term, t, false, true);
        });

        // MIN and MAX need no cast. Their result is typed with the argument's type t, since they
        // return one of the input values.
        minFunction = new DbTypeFunctionSymbol("NOT_YET_TYPED_MIN", singletonTermTypeList,
                (t, term) -> termFactory.getDBMin(term, t));
        maxFunction = new DbTypeFunctionSymbol("NOT_YET_TYPED_MAX", singletonTermTypeList,
                (t, term) -> termFactory.getDBMax(term, t));
    }

    // Without an argument (or with *), all rows are counted
    protected final ImmutableFunctionalTerm getCount(Function function, TermVisitor visitor) {
        // Each step of the Optional chain can fall back to the argument-less count. A call with no
        // parameter list, a parameter list with no expression list, or a first argument that is *
        // all count rows. Otherwise only the first expression is translated, so COUNT(x) and
        // COUNT(DISTINCT x) become count terms over x, with the DISTINCT flag taken from the call
        // in both branches.
        return Optional.ofNullable(function.getParameters())
                .filter(args -> args.getExpressions() != null)
                .map(args -> args.getExpressions().get(0))
                .filter(arg -> !(arg instanceof AllColumns))
                .map(visitor::getTerm)
                .map(term -> termFactory.getDBCount(term, function.isDistinct()))
                .orElseGet(() -> termFactory.getDBCount(function.isDistinct()));
    }


    protected final ImmutableFunctionalTerm getSum(Function function, TermVisitor visitor) {
        // Throws InvalidSelectQueryRuntimeException unless exactly one argument is present. The
        // placeholder is chosen by the DISTINCT flag of the parsed call, so SUM(DISTINCT x) uses
        // distinctSumFunction.
        ImmutableTerm subTerm = extractSingleArgument(function, visitor);
        // NB: the datatype will be automatically corrected
        return termFactory.getImmutableFunctionalTerm(
                function.isDistinct() ? distinctSumFunction : sumFunction,
                subTerm);
    }

    protected final ImmutableFunctionalTerm getMin(Function function, TermVisitor visitor) {
        // Unlike the other aggregates, a DISTINCT marker on MIN is ignored: MIN(DISTINCT x) and
        // MIN(x) produce the same term, and getMax behaves the same way.
        ImmutableTerm subTerm = extractSingleArgument(function, visitor);
        // NB: the datatype will be automatically corrected
        return termFactory.getImmutableFunctionalTerm(minFunction, subTerm);
    }

    protected final ImmutableFunctionalTerm getMax(Function function, TermVisitor visitor) {
        ImmutableTerm subTerm = extractSingleArgument(function, visitor);
        // NB: the datatype will be automatically corrected
        return termFactory.getImmutableFunctionalTerm(maxFunction, subTerm);
    }

    protected final ImmutableFunctionalTerm getAvg(Function function, TermVisitor visitor) {
        ImmutableTerm subTerm = extractSingleArgument(function, visitor);
        // NB: the datatype will be automatically corrected
        return termFactory.getImmutableFunctionalTerm(
                function.isDistinct() ? distinctAvgFunction : avgFunction,
                subTerm);
    }

    protected final ImmutableFunctionalTerm getStddev(Function function, TermVisitor visitor) {
        // STDDEV(...) is treated as STDDEV_SAMP(...)
        return getStddevSamp(function, visitor);
    }

    protected final ImmutableFunctionalTerm getStddevPop(Function function, TermVisitor visitor) {

        // Same shape as getSum: one argument is required and DISTINCT selects
        // distinctStddevPopFunction. The integer cast is left to the symbol's builder.
        ImmutableTerm subTerm = extractSingleArgument(function, visitor);
        return termFactory.getImmutableFunctionalTerm(
                function.isDistinct() ? distinctStddevPopFunction : stddevPopFunction,
                subTerm);
    }

    protected final ImmutableFunctionalTerm getStddevSamp(Function function, TermVisitor visitor) {

        ImmutableTerm subTerm = extractSingleArgument(function, visitor);
        return termFactory.getImmutableFunctionalTerm(
                function.isDistinct() ? distinctStddevSampFunction : stddevSampFunction,
                subTerm);
    }

    protected final ImmutableFunctionalTerm getVariance(Function function, TermVisitor visitor) {
        // VARIANCE(...) is treated as VAR_SAMP(...)
        return getVarSamp(function, visitor);
    }

    protected final ImmutableFunctionalTerm getVarPop(Function function, TermVisitor visitor) {

        ImmutableTerm subTerm = extractSingleArgument(function, visitor);
        return termFactory.getImmutableFunctionalTerm(
                function.isDistinct() ? distinctVarPopFunction : varPopFunction,
                subTerm);
    }

    protected final ImmutableFunctionalTerm getVarSamp(Function function, TermVisitor visitor) {
        ImmutableTerm subTerm = extractSingleArgument(function, visitor);
        return termFactory.getImmutableFunctionalTerm(
                function.isDistinct() ? distinctVarSampFunction : varSampFunction,
                subTerm);
    }


    /**
     * Used by every aggregate except COUNT. It rejects a call with no parameter list, a null
     * expression list or any argument count other than one, so SUM() and SUM(a, b) fail with the
     * same message. It then translates the sole expression through the visitor.
     */
    private static ImmutableTerm extractSingleArgument(Function function, TermVisitor visitor) {
        ExpressionList params = function.getParameters();
        List<Expression> expressions;

        if (params == null || params.getExpressions() == null) {
            throw new InvalidSelectQueryRuntimeException("One argument was expected for " + function, function);
        }

        expressions = params.getExpressions();
        // The size check comes after the null checks, so expressions is known to be non-null here.
        if (expressions.size() != 1) {
            throw new InvalidSelectQueryRuntimeException("One argument was expected for " + function, function);
        }

        return visitor.getTerm(expressions.get(0));
    }

    @Override
    protected final ImmutableFunctionalTerm getGenericDBFunction(Function function, TermVisitor visitor) {
        // Only DISTINCT calls are handled here. Their arguments come from the positional
        // parameters when present, else from the named parameters, else the argument list is
        // empty.
        if (function.isDistinct()) {
            ImmutableList<ImmutableTerm> arguments;
            if(function.getParameters() != null) {
                arguments = function.getParameters().getExpressions().stream()
                        .map(visitor::getTerm)
                        .collect(ImmutableCollectors.toList());
            }
            else if(function.getNamedParameters() != null) {
                arguments = function.getNamedParameters().getExpressions().stream()
                        .map(visitor::getTerm)
                        .collect(ImmutableCollectors.toList());
            }
            else {
                arguments = ImmutableList.of();
            }

            // The name is upper-cased so that string_agg and STRING_AGG match alike. DISTINCT
            // STRING_AGG maps to the null-ignoring group-concat symbol, created with true and
            // given all translated arguments. Every other DISTINCT function raises
            // UnsupportedSelectQueryRuntimeException.
            String functionName = function.getName().toUpperCase();
            switch (functionName) {
                case "STRING_AGG":
                    return this.termFactory.getImmutableFunctionalTerm(
                            this.dbFunctionSymbolFactory.getNullIgnoringDBGroupConcat(true),
                            arguments);
                default:
                    throw new UnsupportedSelectQueryRuntimeException("Unsupported DISTINCT SQL function: ", function);
            }
        }

        // Calls without DISTINCT are left entirely to the inherited translation.
        return super.getGenericDBFunction(function, visitor);
    }

    private ImmutableFunctionalTerm getStringAggTerm(Function function, TermVisitor visitor) {
        ImmutableList<ImmutableTerm> arguments;
        if(function.getParameters() != null) {
            arguments = function.getParameters().getExpressions().stream()
                    .map(visitor::getTerm)
                    .collect(ImmutableCollectors.toList());
        }
        else if(function.getNamedParameters() != null) {
            arguments = function.getNamedParameters().getExpressions().stream()
                    .map(visitor::getTerm)
                    .collect(ImmutableCollectors.toList());
        }
        else {
            arguments = ImmutableList.of();
        }

        String functionName = function.getName().toUpperCase();
        switch (functionName) {
            case "STRING_AGG":
                return this.termFactory.getImmutableFunctionalTerm(
                        this.dbFunctionSymbolFactory.getNullIgnoringDBGroupConcat(true),
                        arguments);
            default:
                throw new UnsupportedSelectQueryRuntimeException("Unsupported DISTINCT SQL function: ", function);
        }
    }
}
