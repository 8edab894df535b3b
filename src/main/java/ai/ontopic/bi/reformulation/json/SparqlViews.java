/*
 * The top-level holder: one public, mutable list of groups, null until it is assigned.
 */
package ai.ontopic.bi.reformulation.json;

import java.util.List;

/**
 * The SPARQL views file: a list of groups, each a [[schemas]] table of the TOML file.
 */
public final class SparqlViews {
    public List<SparqlViewsGroup> schemas;
}
