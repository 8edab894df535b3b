/*
 * A plain mutable holder with public fields and no checks, so either field stays null until it is
 * set.
 */
package ai.ontopic.bi.reformulation.json;

/**
 * One view: its table name and the SPARQL SELECT query that defines it.
 */
public final class SparqlView {
    public String name;
    public String query;
}
