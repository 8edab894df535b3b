/*
 * Runs reformulated queries against a relational database over JDBC and describes the columns they
 * return. Each call first turns the result's optimized IQ into an executable IQ: a unary root
 * whose single child is a native node that holds the SQL string and the column types. translate
 * executes that SQL on a pooled connection, reports each stage to the callback, and returns an
 * iterator that owns the result set, statement and connection. A tree declared empty, or an empty
 * SQL string, raises EmptyQueryException; translate and getSignature then type the answer from the
 * original IQ. Column types pass through two remappings before use: the abstract root DB type
 * becomes the DB string type, then the fixed replacement table applies.
 */
package ai.ontopic.bi.reformulation.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Maps;

import it.unibz.inf.ontop.answering.connection.JDBCStatementInitializer;
import it.unibz.inf.ontop.answering.connection.pool.JDBCConnectionPool;
import it.unibz.inf.ontop.answering.reformulation.generation.NativeQueryGenerator;
import it.unibz.inf.ontop.dbschema.DBParameters;
import it.unibz.inf.ontop.exception.MinorOntopInternalBugException;
import it.unibz.inf.ontop.injection.OntopSystemSettings;
import it.unibz.inf.ontop.injection.TranslationFactory;
import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.iq.UnaryIQTree;
import it.unibz.inf.ontop.iq.exception.EmptyQueryException;
import it.unibz.inf.ontop.iq.node.ConstructionNode;
import it.unibz.inf.ontop.iq.node.NativeNode;
import it.unibz.inf.ontop.iq.type.SingleTermTypeExtractor;
import it.unibz.inf.ontop.model.atom.DistinctVariableOnlyDataAtom;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.DBTypeFactory;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import ai.ontopic.bi.reformulation.api.IQTransformer;
import ai.ontopic.bi.reformulation.api.QuerySignature;
import ai.ontopic.bi.reformulation.api.QueryExecutor;
import ai.ontopic.bi.reformulation.api.ReformulationCallback;
import ai.ontopic.bi.reformulation.api.ReformulationResult;
import ai.ontopic.bi.reformulation.api.TypeConverter;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;
import ai.ontopic.bi.reformulation.error.QueryException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.SneakyThrows;

public final class JdbcQueryExecutor implements QueryExecutor {
    private final JDBCConnectionPool connectionPool;
    private final JDBCStatementInitializer statementInitializer;
    private final OntopSystemSettings settings;
    private final DBParameters queryDbParameters;
    private final TypeConverter typeConverter;
    private final NativeQueryGenerator queryGenerator;
    private final SingleTermTypeExtractor typeExtractor;
    private final IQTransformer optimizer;
    /**
     * Built in the constructor from four name lookups and read only by remapJdbcTypes; a type that
     * is not a key passes through unchanged. Guava's ImmutableMap.of rejects duplicate keys, so
     * construction fails if two of the four names resolve to the same type.
     */
    private final ImmutableMap<DBTermType, DBTermType> typeReplacements;

    public JdbcQueryExecutor(
            DBParameters queryDbParameters,
            TranslationFactory translationFactory,
            TypeConverter typeConverter,
            SingleTermTypeExtractor typeExtractor, JDBCConnectionPool connectionPool,
            JDBCStatementInitializer statementInitializer,
            OntopSystemSettings settings,
            DBTermTypeLookup typeLookup,
            IQTransformer optimizer
    ) {
        this.queryDbParameters = queryDbParameters;
        this.typeConverter = typeConverter;
        this.typeExtractor = typeExtractor;
        this.connectionPool = connectionPool;
        this.statementInitializer = statementInitializer;
        this.settings = settings;
        this.optimizer = optimizer;
        // The generator is created once from the DB parameters and reused for every query of this
        // executor.
        queryGenerator = translationFactory.create(queryDbParameters);

        typeReplacements = ImmutableMap.of(
                typeLookup.lookupType("character_data"), typeLookup.lookupType("varchar"),
                typeLookup.lookupType("sql_identifier"), typeLookup.lookupType("name"),
                typeLookup.lookupType("yes_or_no"), typeLookup.lookupType("varchar"),
                typeLookup.lookupType("cardinal_number"), typeLookup.lookupType("int4"));
    }

    @Override
    @SneakyThrows
    public final AbstractReformulation translate(ReformulationResult result, ReformulationCallback callback) {

        // The callback hears about the executable IQ (as not cached) before any SQL is extracted,
        // so the reformulation is logged even when a later step fails.
        IQ iq = generateSourceQuery(result, false);

        callback.onSuccess(iq, false);

        try {
            // Throws EmptyQueryException for an empty tree or an empty SQL string; it is caught at
            // the bottom of this method rather than reaching the caller.
            String sqlString = extractSqlString(iq);

            Optional<ConstructionNode> postProcessingNode = findPostProcessingNode(iq);
            NativeNode nativePlanRoot = getNativeNode(iq);

            ImmutableSortedSet<Variable> signature = nativePlanRoot.getVariables();
            // For example, a column typed as the abstract root becomes the string type, and one
            // typed character_data becomes varchar.
            ImmutableMap<Variable, DBTermType> typeMap = remapJdbcTypes(replaceAbstractRootTypes(nativePlanRoot.getTypeMap()));

            // Only a root construction node with a non-empty substitution is rejected; one that
            // only projects a narrower set of variables than the native child still runs.
            if (postProcessingNode.filter(n -> !n.getSubstitution().isEmpty()).isPresent()) {
                throw new QueryException("Non trivial post-processing is not supported at the moment");
            }

            // If creating the statement fails, createStatement closes this connection itself
            // before throwing.
            Connection connection = openConnection(callback);
            Statement statement = createStatement(connection, callback);

            try {
                // The timeout has to be set before executeQuery for the driver to apply it to this
                // execution.
                applyQueryTimeout(statement);
                ResultSet set = statement.executeQuery(sqlString);
                // Marks the result set as unblocked; the logging callback expects this call before
                // any onProgress.
                callback.onCompleted();

                // Whatever happens when closing the result set, the statement and connection are
                // released before the closer returns or throws.
                ResultCloser closer = () -> {
                    try {
                        set.close();
                    } catch (SQLException e) {
                        closeStatement(statement, connection);
                        throw new QueryException("Unable to close the result set: " + e.getMessage());
                    }
                    closeStatement(statement, connection);
                };

                // Return the iterator: it is responsible for closing the result set, the statement & the connection
                return new ResultSetIterator(set, signature, typeMap, typeConverter, iq.getProjectionAtom(), closer, callback);
            } catch (SQLException e) {
                // No iterator owns the statement and connection yet at this point, so they are
                // released here before the error is raised.
                callback.onWarning(e);
                closeStatement(statement, connection);
                throw new QueryException(e);
            }
        } catch (EmptyQueryException e) {
            // An empty query yields an empty result typed after the original query
            QuerySignature signature = describeVariables(result);
            callback.onCompleted();
            callback.onProgress(0);
            return new EmptyTupleResult(signature);
        }
    }

    private IQ generateSourceQuery(ReformulationResult result, boolean skipOptimization) {
        IQ iq = result.getOptimizedIQ();
        // translate and getSignature always pass false; only toSql lets the caller skip the
        // optimizer.
        iq = skipOptimization ? iq : optimizer.transform(iq);
        return queryGenerator.generateSourceQuery(iq);
    }

    @Override
    public final QuerySignature getSignature(ReformulationResult result) {
        // Regenerates the executable IQ without running it and normalizes its types just as
        // translate does, so the signature agrees with the types the iterator converts.
        IQ iq = generateSourceQuery(result, false);

        try {
            NativeNode nativePlanRoot = getNativeNode(iq);
            ImmutableMap<Variable, DBTermType> typeMap = remapJdbcTypes(replaceAbstractRootTypes(nativePlanRoot.getTypeMap()));
            return new QuerySignature(typeMap, typeConverter, iq.getProjectionAtom());

        } catch (EmptyQueryException e) {
            return describeVariables(result);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            throw e;
        }
    }

    /**
     * Types come from the original IQ because an empty executable query has no native node to read
     * them from. A variable whose type is missing or is not a DBTermType falls back to the DB
     * string type. The replacement table applies as for a query with rows.
     */
    private QuerySignature describeVariables(ReformulationResult result) {
        IQ query = result.getOriginalIQ();
        DistinctVariableOnlyDataAtom projectionAtom = query.getProjectionAtom();
        IQTree tree = query.getTree();

        DBTermType stringTermType = queryDbParameters.getDBTypeFactory().getDBStringType();
        // For each projected variable the type is read from the original tree; for example, a
        // variable whose extracted type is not a DBTermType is typed as the DB string type.
        ImmutableMap<Variable, DBTermType> dbMapping = projectionAtom.getArguments().stream()
                .collect(ImmutableCollectors.toMap(
                        Function.identity(),
                        e -> typeExtractor.extractSingleTermType(e, tree)
                                .filter(t -> t instanceof DBTermType)
                                .map(t -> (DBTermType) t)
                                .orElse(stringTermType)));

        // Only the replacement table is applied here, not the abstract-root step used for the
        // native node's types.
        return new QuerySignature(remapJdbcTypes(dbMapping), typeConverter, projectionAtom);
    }

    @SneakyThrows
    private Connection openConnection(ReformulationCallback callback) {
        try {
            // A pool failure is reported to the callback as a warning and rethrown with the
            // driver's message.
            return connectionPool.getConnection();
        } catch (SQLException e) {
            callback.onWarning(e);
            throw new QueryException("Unable to get new jdbc connection from the pool: " + e.getMessage());
        }
    }

    @SneakyThrows
    private Statement createStatement(Connection connection, ReformulationCallback callback) {
        try {
            // On failure the connection just obtained is closed so it does not stay checked out;
            // even if that close fails, the thrown message carries the original statement error.
            return statementInitializer.createAndInitStatement(connection);
        } catch (SQLException e) {
            callback.onWarning(e);
            try {
                connection.close();
                throw new QueryException("Unable to create a statement: " + e.getMessage());
            } catch (SQLException inner) {
                throw new QueryException("Unable to create a statement: " + e.getMessage());
            }
        }
    }

    @SneakyThrows
    private void closeStatement(Statement statement, Connection connection) {
        try {
            statementInitializer.closeStatement(statement);
        } catch (SQLException e) {
            try {
                connection.close();
            } catch (SQLException inner) {
                throw new QueryException("Unable to close the statement: " + e.getMessage());
            }
        }

        try {
            connection.close();
        } catch (SQLException e) {
            throw new QueryException("Unable to close the connection: " + e.getMessage());
        }
    }

    private void applyQueryTimeout(Statement statement) throws SQLException {
        // With no default configured the statement keeps the driver's own timeout; JDBC reads the
        // value passed to setQueryTimeout as seconds.
        Optional<Integer> optionalQueryTimeout = settings.getDefaultQueryTimeout();
        if (optionalQueryTimeout.isPresent()) {
            statement.setQueryTimeout(settings.getDefaultQueryTimeout().get());
        }
    }

    @Override
    public final String toSql(ReformulationResult result, boolean skipOptimization) throws EmptyQueryException {
        IQ iq = generateSourceQuery(result, skipOptimization);
        return extractSqlString(iq);
    }

    private static String extractSqlString(IQ executableQuery) throws EmptyQueryException {
        IQTree executableTree = executableQuery.getTree();
        if (executableTree.isDeclaredAsEmpty())
            throw new EmptyQueryException();

        // Accepts only the executable shape: a unary root whose child's root is a native node; any
        // other shape is an internal error, not an empty query.
        String sqlString = Optional.of(executableTree)
                .filter(t -> t instanceof UnaryIQTree)
                .map(t -> ((UnaryIQTree) t).getChild().getRootNode())
                .filter(n -> n instanceof NativeNode)
                .map(n -> (NativeNode) n)
                .map(NativeNode::getNativeQueryString)
                .orElseThrow(() -> new MinorOntopInternalBugException("The query does not have the expected structure of an executable query\n" + executableQuery));

        // A native node may carry an empty string; that is treated the same as a tree declared
        // empty.
        if (sqlString.equals(""))
            throw new EmptyQueryException();

        return sqlString;
    }

    private static Optional<ConstructionNode> findPostProcessingNode(IQ executableQuery) throws EmptyQueryException {
        IQTree executableTree = executableQuery.getTree();
        if (executableTree.isDeclaredAsEmpty())
            throw new EmptyQueryException();

        // A construction root is returned only if it substitutes or projects different variables
        // than its child; the cast relies on a construction-node root being a unary tree. Example:
        // root over {x,y} with child over {x,y,z} and no substitution is returned.
        return Optional.of(executableTree.getRootNode())
                .filter(n -> n instanceof ConstructionNode)
                .map(n -> (ConstructionNode) n)
                .filter(n -> (!n.getSubstitution().isEmpty()) || (!n.getVariables().equals(((UnaryIQTree) executableTree).getChild().getVariables())));
    }

    private static NativeNode getNativeNode(IQ executableQuery) throws EmptyQueryException {
        IQTree executableTree = executableQuery.getTree();
        if (executableTree.isDeclaredAsEmpty())
            throw new EmptyQueryException();

        // Same shape check as extractSqlString, returning the native node whose variables and type
        // map describe the columns.
        return Optional.of(executableTree)
                .filter(t -> t instanceof UnaryIQTree)
                .map(t -> ((UnaryIQTree) t).getChild().getRootNode())
                .filter(n -> n instanceof NativeNode)
                .map(n -> (NativeNode) n)
                .orElseThrow(() -> new MinorOntopInternalBugException("The query does not have the expected structure for an executable query\n" + executableQuery));
    }

    /**
     * Returns the input map itself when no variable has the abstract root type; otherwise rebuilds
     * it, e.g. {x: abstract root, y: int4} becomes {x: string, y: int4}.
     */
    private ImmutableMap<Variable, DBTermType> replaceAbstractRootTypes(ImmutableMap<Variable, DBTermType> typeMap) {
        DBTypeFactory dbTypeFactory = queryDbParameters.getDBTypeFactory();
        DBTermType abstractRootType = dbTypeFactory.getAbstractRootDBType();

        ImmutableSet<Variable> abstractRootTypeVariables = typeMap.entrySet().stream()
                .filter(e -> e.getValue().equals(abstractRootType))
                .map(Map.Entry::getKey)
                .collect(ImmutableCollectors.toSet());

        if (abstractRootTypeVariables.isEmpty())
            return typeMap;

        DBTermType stringType = dbTypeFactory.getDBStringType();
        return typeMap.entrySet().stream()
                .map(e -> abstractRootTypeVariables.contains(e.getKey())
                        ? Maps.immutableEntry(e.getKey(), stringType)
                        : e)
                .collect(ImmutableCollectors.toMap());
    }

    private ImmutableMap<Variable, DBTermType> remapJdbcTypes(ImmutableMap<Variable, DBTermType> dbTypeMap) {
        // Example: {n: cardinal_number, s: text} becomes {n: int4, s: text}, since only keys of
        // the replacement table are swapped.
        return dbTypeMap.entrySet().stream()
                .collect(ImmutableCollectors.toMap(
                        Map.Entry::getKey,
                        e -> typeReplacements.containsKey(e.getValue()) ? typeReplacements.get(e.getValue()) : e.getValue()));
    }


    @Override
    public final void close() {
        // Closes the pool from which every connection of this executor is drawn.
        connectionPool.close();
    }

}
