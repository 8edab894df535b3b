/*
 * Contract for turning an SQL string into a ParsedSelectQuery, with syntax, invalid-query and
 * unsupported-query failures signalled as separate checked exceptions.
 */
package it.unibz.inf.ontop.spec.sqlparser;

import it.unibz.inf.ontop.exception.InvalidQueryException;
import it.unibz.inf.ontop.spec.sqlparser.exception.UnsupportedSelectQueryException;

import net.sf.jsqlparser.JSQLParserException;

public interface QueryParser {

    ParsedSelectQuery parse(String sqlQuery) throws JSQLParserException, InvalidQueryException, UnsupportedSelectQueryException;
}
