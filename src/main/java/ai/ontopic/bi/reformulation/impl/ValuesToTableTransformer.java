/*
 * Rewrites an IQ so that each VALUES node becomes a real table in the database, read back through
 * an extensional data node. transformIQ normalises the IQ, and the recursive traversal then calls
 * transformValues on every ValuesNode. Each one is rendered to native SQL, run through the
 * connection as CREATE TABLE ... AS in the given schema, and described by a table definition built
 * from the native node's columns, types and nullability. Table names are "sys" plus a counter
 * shared by all calls on one instance. Abstract column types are replaced by the database string
 * type in both the DDL and the definition.
 */
package ai.ontopic.bi.reformulation.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import it.unibz.inf.ontop.dbschema.DBParameters;
import it.unibz.inf.ontop.dbschema.QuotedIDFactory;
import it.unibz.inf.ontop.dbschema.impl.AbstractRelationDefinition;
import it.unibz.inf.ontop.dbschema.impl.DatabaseTableDefinition;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.iq.node.ExtensionalDataNode;
import it.unibz.inf.ontop.iq.node.NativeNode;
import it.unibz.inf.ontop.iq.node.ValuesNode;
import it.unibz.inf.ontop.iq.transform.IQTree2NativeNodeGenerator;
import it.unibz.inf.ontop.iq.transform.impl.DefaultRecursiveIQTreeVisitingTransformer;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class ValuesToTableTransformer extends DefaultRecursiveIQTreeVisitingTransformer {
    
	private static final String TABLE_NAME_PREFIX = "sys";
	private final IQTree2NativeNodeGenerator nativeNodeGenerator;
	private final Connection connection;
	private final String schemaName;
	private final QuotedIDFactory idFactory;
	/**
	 * Starts at zero for each instance, so names are distinct only among the tables made by this
	 * instance.
	 */
	private final AtomicInteger tableCounter;
	private final DBParameters parameters;
	private final DBTermType stringType;

	protected ValuesToTableTransformer(CoreSingletons singletons, IQTree2NativeNodeGenerator nativeNodeGenerator, Connection connection, String schemaName, DBParameters parameters) {
		super(singletons);
		this.nativeNodeGenerator = nativeNodeGenerator;
		this.connection = connection;
		this.schemaName = schemaName;
		idFactory = parameters.getQuotedIDFactory();
		tableCounter = new AtomicInteger();
		this.parameters = parameters;
		stringType = parameters.getDBTypeFactory().getDBStringType();
	}

	public final IQ transformIQ(IQ iq) {
		// The transformer runs on the normalised tree, and the input's projection atom is reused
		// unchanged.
		var newTree = iq.normalizeForOptimization().getTree().acceptTransformer(this);
        return iqFactory.createIQ(iq.getProjectionAtom(), newTree);
	}

	@Override
	public final IQTree transformValues(ValuesNode node) {
		return toExtensionalNode(node);
	}
	
	private ExtensionalDataNode toExtensionalNode(ValuesNode values) {
		var nativeNode = nativeNodeGenerator.generate(values, parameters, true);

        // getAndIncrement yields sys0, sys1, and so on, in the order the VALUES nodes are visited.
        var tableName = TABLE_NAME_PREFIX + tableCounter.getAndIncrement();

		var attributeMap = nativeNode.getColumnNames();
		var typeMap = nativeNode.getTypeMap();
		var variableList = ImmutableList.copyOf(nativeNode.getVariables());

		var columnDefinition = variableList.stream()
			.map(variable -> {
				// orElseThrow raises NoSuchElementException if the native node has no column name
				// or no type for a variable.
				var columnName = Optional.ofNullable(attributeMap
						.get(variable))
						.orElseThrow()
						.getSQLRendering();
				
				var type = Optional.ofNullable(typeMap
						.get(variable))
						.orElseThrow();
				
				// An abstract type falls back to the string type's cast name, the same rule that
				// castNameOf and createTableDefinition apply.
				var columnType = type.isAbstract() 
				    ? stringType.getCastName()
				    : type.getCastName();

				return String.format("%s %s", columnName, columnType);
			})
			.collect(Collectors.joining(", "));

        // For example, schema bi and counter 0 give CREATE TABLE "bi"."sys0" (cols) AS (query),
        // with column names already rendered by the native node.
        var statementString = String.format("CREATE TABLE \"%s\".\"%s\" (%s) AS (%s)", schemaName, tableName, columnDefinition, nativeNode.getNativeQueryString());
        try (var st = connection.createStatement()) {
            st.execute(statementString);
        } catch (SQLException e) {
            // A SQL failure is rethrown unchecked, so the whole transformation stops without
            // producing an IQ.
            throw new SqlRuntimeException(e);
        }

		// The definition must match the DDL above, using the same names and the same
		// abstract-to-string substitution, so that the new node describes the created table.
		var tableDefinition = createTableDefinition(nativeNode, tableName);
		// Argument i of the node is bound to the i-th variable, which matches column position i in
		// the CREATE TABLE list.
		return iqFactory.createExtensionalDataNode(tableDefinition, IntStream.range(0, variableList.size())
			.mapToObj(i -> Maps.<Integer, Variable>immutableEntry(i, variableList.get(i)))
			.collect(ImmutableCollectors.toMap()));
    }

	private DatabaseTableDefinition createTableDefinition(NativeNode node, String tableName) {
        // Quoting both parts makes the IDs keep their exact case, matching the double-quoted names
        // in the DDL.
        var id = idFactory.createRelationID(quote(this.schemaName), quote(tableName));
        var builder = AbstractRelationDefinition.attributeListBuilder();
        var attributeMap = node.getColumnNames();
        var typeMap = node.getTypeMap();
        var nullability = node.getVariableNullability();
        node.getVariables().forEach(v ->
                builder.addAttribute(attributeMap.get(v), typeMap.get(v).isAbstract() ? stringType : typeMap.get(v), nullability.isPossiblyNullable(v))
        );

        return new DatabaseTableDefinition(ImmutableList.of(id), builder);
    }
    
    /**
     * Puts the factory's quotation string on both sides, so with a double quote sys0 becomes
     * "sys0".
     */
    private String quote(String string) {
        String quotation = this.idFactory.getIDQuotationString();
        return quotation + string + quotation;
    }

	/**
	 * Applies the same abstract-to-string rule as the inline mapping in toExtensionalNode.
	 */
	private String castNameOf(DBTermType type) {
		return type.isAbstract() 
			? stringType.getCastName()
			: type.getCastName();
    }
}
