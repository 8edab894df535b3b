/*
 * A mutable holder that pairs a group name with its list of views; both public fields start as
 * null.
 */
package ai.ontopic.bi.reformulation.json;

import java.util.List;

/**
 * A named group of views; the name becomes the schema of its lenses.
 */
public final class SparqlViewsGroup {
    public String name;
    public List<SparqlView> views;
}
