/*
 * Describes the result columns of a query from the arguments of its querying atom, in argument
 * order. It builds a quoted identifier for each column, each column's DB type keyed by 1-based
 * position, and each identifier's type name as given by the TypeConverter. The constructor builds
 * all three; the getters only return them.
 */
package ai.ontopic.bi.reformulation.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import it.unibz.inf.ontop.dbschema.QuotedID;
import it.unibz.inf.ontop.dbschema.impl.PostgreSQLQuotedIDFactory;
import it.unibz.inf.ontop.model.atom.DistinctVariableOnlyDataAtom;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.util.stream.IntStream;

import ai.ontopic.bi.reformulation.error.ReformulationRuntimeException;

public final class QuerySignature  {

    private ImmutableList<QuotedID> ids;
    private ImmutableMap<Integer, DBTermType> typesByPosition;
    private final ImmutableMap<QuotedID, String> namesByIdentifier;

    public QuerySignature(
            ImmutableMap<Variable, DBTermType> termTypes,
            TypeConverter typeConverter,
            DistinctVariableOnlyDataAtom queryingAtom) {

        PostgreSQLQuotedIDFactory quotedIDConverter = new PostgreSQLQuotedIDFactory();

        ImmutableList<Variable> variables = queryingAtom.getArguments();
        // Each variable name is wrapped in double quotes so the factory takes it as a quoted
        // identifier and keeps its spelling and case.
        ids = variables.stream()
                .map(v -> quotedIDConverter.createAttributeID("\"" + v.getName() + "\""))
                .collect(ImmutableCollectors.toList());
        // Positions start at 1 to match column numbering: for arguments (x, y) the map is {1: type
        // of x, 2: type of y}.
        typesByPosition = IntStream.range(1, variables.size() + 1)
                .boxed()
                .collect(ImmutableCollectors.toMap(
                        i -> i,
                        i -> termTypes.get(variables.get(i-1))));

        // This step reads both ids and typesByPosition, so both must already be assigned.
        try {
            namesByIdentifier = IntStream.range(1, variables.size() + 1)
                .boxed()
                .collect(ImmutableCollectors.toMap(
                        i -> ids.get(i-1),
                        i -> typeConverter.getTypeName(typesByPosition.get(i))));
        }
        catch (ReformulationRuntimeException e) {
            // The rethrown exception keeps only the message of the converter's error.
            throw new RuntimeException("Problem in generating the query signature: " + e.getMessage());
        }
    }

    public ImmutableList<QuotedID> getIds() {
        return ids;
    }

    public ImmutableMap<Integer, DBTermType> getTypesByPosition() {
        return typesByPosition;
    }

    public ImmutableMap<QuotedID, String> getNamesByIdentifier() {
        return namesByIdentifier;
    }
}
