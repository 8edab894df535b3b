/*
 * Metadata lookup that resolves relation IDs only against a fixed set of lenses. The constructor
 * indexes every ID that each lens reports through getAllIDs, so one lens can be found under
 * several names. getRelation throws the library's not-found exception for any unindexed ID, and
 * getBlackBoxView rejects every query.
 */
package ai.ontopic.bi.reformulation.json;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.dbschema.MetadataLookup;
import it.unibz.inf.ontop.dbschema.NamedRelationDefinition;
import it.unibz.inf.ontop.dbschema.QuotedIDFactory;
import it.unibz.inf.ontop.dbschema.RelationDefinition;
import it.unibz.inf.ontop.dbschema.RelationID;
import it.unibz.inf.ontop.exception.RelationNotFoundInMetadataException;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

public final class LensLookup implements MetadataLookup {

    private QuotedIDFactory idFactory;
    private ImmutableMap<RelationID, Lens> lensesById;
    private final ImmutableSet<Lens> lenses;

    public LensLookup(QuotedIDFactory idFactory, ImmutableSet<Lens> lenses) {
        this.idFactory = idFactory;
        this.lenses = lenses;
        this.lensesById = lenses.stream()
                .flatMap(lens -> lens.getAllIDs().stream().map(id -> Maps.immutableEntry(id, lens)))
                .collect(ImmutableCollectors.toMap());
    }

    public final NamedRelationDefinition getRelation(RelationID id) throws RelationNotFoundInMetadataException {
        NamedRelationDefinition relation;
        // The lookup matches by RelationID equality, and on a miss the exception lists every
        // indexed ID to help trace which name was expected.
        if ((relation = lensesById.get(id)) == null)
            throw new RelationNotFoundInMetadataException(id, lensesById.keySet());
        return relation;
    }

    public final RelationDefinition getBlackBoxView(String query) {
        throw new UnsupportedOperationException("Does not support the following query: " + query);
    }

    @Override
    public final QuotedIDFactory getQuotedIDFactory() {
        return idFactory;
    }
}
