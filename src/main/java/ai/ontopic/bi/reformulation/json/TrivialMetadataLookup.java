/*
 * Metadata lookup that knows exactly one relation, trivial: a lens with a single large-integer
 * column id whose query returns one row where id is 1. getRelation returns that lens for its own
 * ID and throws MetadataExtractionException for any other ID, and black-box views are not
 * supported.
 */
package ai.ontopic.bi.reformulation.json;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.dbschema.DBParameters;
import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.dbschema.MetadataLookup;
import it.unibz.inf.ontop.dbschema.NamedRelationDefinition;
import it.unibz.inf.ontop.dbschema.QuotedIDFactory;
import it.unibz.inf.ontop.dbschema.RelationDefinition;
import it.unibz.inf.ontop.dbschema.RelationID;
import it.unibz.inf.ontop.dbschema.impl.AbstractRelationDefinition;
import it.unibz.inf.ontop.dbschema.impl.LensImpl;
import it.unibz.inf.ontop.dbschema.impl.PostgreSQLQuotedIDFactory;
import it.unibz.inf.ontop.exception.MetadataExtractionException;
import it.unibz.inf.ontop.iq.UnaryIQTree;

public final class TrivialMetadataLookup implements MetadataLookup {

    private final QuotedIDFactory idFactory = new PostgreSQLQuotedIDFactory();
    /**
     * Created from a quoted name, so getRelation matches only an ID equal to this quoted trivial.
     */
    private final RelationID trivialRelationId = idFactory.createRelationID("\"trivial\"");

    private final Lens trivialLens;

    protected TrivialMetadataLookup(DBParameters dbParameters) {
        var dbTypeFactory = dbParameters.getDBTypeFactory();
        var attributes = AbstractRelationDefinition.attributeListBuilder();
        attributes.addAttribute(idFactory.createAttributeID("\"id\""), dbTypeFactory.getDBLargeIntegerType(), false);
        var coreSingletons = dbParameters.getCoreSingletons();
        var iqFactory = coreSingletons.getIQFactory();
        var termFactory = coreSingletons.getTermFactory();
        var attId = termFactory.getVariable("id");
        // Binds id to the integer constant 1; the construction node over a true node then yields a
        // single row.
        var substitution = coreSingletons.getSubstitutionFactory().getSubstitution(attId, termFactory.getDBIntegerConstant(1));
        var rootNode = iqFactory.createConstructionNode(ImmutableSet.of(attId), substitution);
        UnaryIQTree rootTree = iqFactory.createUnaryIQTree(rootNode, iqFactory.createTrueNode());
        var atomFactory = coreSingletons.getAtomFactory();
        // The answer atom has arity one and projects id, matching the single attribute declared
        // above.
        var distinctVarOnlyDataAtom = atomFactory.getDistinctVariableOnlyDataAtom(atomFactory.getRDFAnswerPredicate(1), attId);
        var iq = iqFactory.createIQ(distinctVarOnlyDataAtom, rootTree);
        // Built once per lookup, with nesting level 1, and returned by every successful
        // getRelation call.
        this.trivialLens = new LensImpl(ImmutableList.of(trivialRelationId), attributes, iq, 1, coreSingletons);
    }

    @Override
    public final NamedRelationDefinition getRelation(RelationID relationId) throws MetadataExtractionException
    {
        if (relationId.equals(trivialRelationId)) {
            return trivialLens;
        }
        throw new MetadataExtractionException(("Not such a relation: "+ relationId));
    }

    @Override
    public final RelationDefinition getBlackBoxView(String query)
    {
        // Every black-box query is rejected, whatever its text.
        throw new UnsupportedOperationException("Does not support the query " + query);
    }

    @Override
    public final QuotedIDFactory getQuotedIDFactory()
    {
        return idFactory;
    }
}
