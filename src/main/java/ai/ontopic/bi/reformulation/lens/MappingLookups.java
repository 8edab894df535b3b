/*
 * An immutable pair that hands back the two MetadataLookup objects exactly as the constructor
 * received them; neither is checked for null.
 */
package ai.ontopic.bi.reformulation.lens;

import it.unibz.inf.ontop.dbschema.MetadataLookup;

/**
 * The two lookups an SQL endpoint parses its queries against: the mapping's relations, and the
 * views whose answers are known without the database.
 */
public final class MappingLookups {
    private final MetadataLookup mapping;
    private final MetadataLookup views;

    public MappingLookups(MetadataLookup mapping, MetadataLookup views) {
        this.mapping = mapping;
        this.views = views;
    }

    public MetadataLookup getMapping() {
        return mapping;
    }

    public MetadataLookup getViews() {
        return views;
    }
}
