/*
 * Turns a SQL string into a ParsedSelectQuery. JSqlParserTools produces the Select, and a
 * SelectBodyParser bound to one MetadataLookup converts its body and WITH items into an
 * Expression2. Runtime parse failures are rethrown as the checked exceptions that the QueryParser
 * interface declares.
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
 * Parses SQL queries w.r.t. one metadata lookup. The result is never marked as coming from a
 * primary lookup.
 */
public final class SingleQueryParser implements QueryParser {

    private final SelectBodyParser parser;
    private final OptimizationSingletons singletons;

    public SingleQueryParser(MetadataLookup lookup, OptimizationSingletons singletons) {
        this.singletons = singletons;
        // The body parser is built once per instance, so every query this object parses is
        // resolved against the same metadata lookup.
        this.parser = new SelectBodyParser(lookup, singletons.getCoreSingletons());
    }

    @Override
    public ParsedSelectQuery parse(String sqlQuery) throws JSQLParserException, InvalidQueryException, UnsupportedSelectQueryException {
        // This call sits before the try, so a JSQLParserException from bad syntax propagates
        // unchanged instead of being converted.
        Select select = JSqlParserTools.parse(sqlQuery);
        try {
            Expression2 re = parser.parse(select.getSelectBody(), select.getWithItemsList());
            return new ParsedSelectQuery(re, singletons, false);
        }
        catch (InvalidSelectQueryRuntimeException e) {
            // Both catch blocks keep the message and the offending object and only switch to the
            // checked exception type.
            throw new InvalidQueryException(e.getMessage(), e.getObject());
        }
        catch (UnsupportedSelectQueryRuntimeException e) {
            throw new UnsupportedSelectQueryException(e.getMessage(), e.getObject());
        }
    }
}
