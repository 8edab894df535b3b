/*
 * Parses an SQL string into a ParsedSelectQuery by trying two metadata lookups in turn, each with
 * its own SelectBodyParser and singletons. jsqlparser parses the text once, and the same Select
 * tree goes to the primary parser and, on an invalid-query error, to the secondary one. The result
 * records which side succeeded. Runtime failures become the checked exceptions declared by
 * QueryParser, with the invalid-query message picked by chooseErrorMessage.
 */
package it.unibz.inf.ontop.spec.sqlparser;

import ai.ontopic.bi.reformulation.expression.Expression2;
import it.unibz.inf.ontop.dbschema.MetadataLookup;
import it.unibz.inf.ontop.exception.InvalidQueryException;
import it.unibz.inf.ontop.injection.OptimizationSingletons;
import it.unibz.inf.ontop.spec.sqlparser.exception.InvalidSelectQueryRuntimeException;
import it.unibz.inf.ontop.spec.sqlparser.exception.UnsupportedSelectQueryException;
import it.unibz.inf.ontop.spec.sqlparser.exception.UnsupportedSelectQueryRuntimeException;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.statement.select.Select;

/**
 * Parses SQL queries.
 *
 * Tries to parse first w.r.t. the primary metadata lookup and, if unsuccessful, falls back to the secondary one.
 */
public final class DualQueryParser implements QueryParser {

    /**
     * Each parser is paired with the singletons whose core singletons built it, so that a result
     * carries the singletons of the lookup that parsed it.
     */
    private final SelectBodyParser primaryParser, secondaryParser;
    private final OptimizationSingletons primarySingletons, secondarySingletons;

    private static String relationNotFoundMessage = "Cannot find relation";

    public DualQueryParser(MetadataLookup primaryLookup, OptimizationSingletons primarySingletons,
                           MetadataLookup secondaryLookup, OptimizationSingletons secondarySingletons) {
        this.primarySingletons = primarySingletons;
        this.secondarySingletons = secondarySingletons;
        this.primaryParser = new SelectBodyParser(primaryLookup, primarySingletons.getCoreSingletons());
        this.secondaryParser = new SelectBodyParser(secondaryLookup, secondarySingletons.getCoreSingletons());
    }

    @Override
    public final ParsedSelectQuery parse(String sqlQuery) throws JSQLParserException, InvalidQueryException, UnsupportedSelectQueryException {

        // Syntax errors surface here as JSQLParserException before either lookup is consulted.
        Select select = JSqlParserTools.parse(sqlQuery);

        try {
            // Only an invalid-query error from the primary parser triggers the secondary attempt.
            // An unsupported-query error, from either parser, is converted and rethrown at once.
            Expression2 re = primaryParser.parse(select.getSelectBody(), select.getWithItemsList());
            // The final flag is true for a result from the primary lookup and false for one from
            // the secondary lookup.
            return new ParsedSelectQuery(re, primarySingletons, true);
        }
        catch (InvalidSelectQueryRuntimeException primaryException) {
            try {
                Expression2 re = secondaryParser.parse(select.getSelectBody(), select.getWithItemsList());
                return new ParsedSelectQuery(re, secondarySingletons, false);
            }
            catch (InvalidSelectQueryRuntimeException e) {
                // the checked exception is thrown instead of the runtime one
                throw new InvalidQueryException(
                        chooseErrorMessage(primaryException, e),
                        e.getObject());
            }
            catch (UnsupportedSelectQueryRuntimeException e) {
                // An unsupported-query error from the secondary attempt is reported on its own,
                // and the primary attempt's invalid-query error is discarded.
                throw new UnsupportedSelectQueryException(e.getMessage(), e.getObject());
            }
        }
        catch (UnsupportedSelectQueryRuntimeException e) {
            throw new UnsupportedSelectQueryException(e.getMessage(), e.getObject());
        }
    }

    /**
     * Picks between the two failure messages: when one side failed only because a relation is
     * missing from its lookup, the other side's message is reported. For example, a primary
     * "Cannot find relation X" and a secondary "column y not found" gives the secondary message.
     * If both or neither mention a missing relation, the secondary message is used.
     */
    private static String chooseErrorMessage(InvalidSelectQueryRuntimeException primaryException,
                                             InvalidSelectQueryRuntimeException secondaryException) {
        String primaryMessage = primaryException.getMessage();
        String secondaryMessage = secondaryException.getMessage();
        if (primaryMessage.contains(relationNotFoundMessage))
            return secondaryMessage;
        else if (secondaryMessage.contains(relationNotFoundMessage))
            return primaryMessage;
        else
            return secondaryMessage;
    }
}
