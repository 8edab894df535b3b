/*
 * Reformulation session that answers, without the database, the queries whose optimized IQ is
 * empty or a single row of constants. createReformulator keeps only the lenses declared empty and
 * wraps them in a LensLookup, so queries parsed over them reduce to empty trees. The singletons
 * are built lazily once and shared by the parser and the executor. The executor reports success
 * and completion to the callback, then returns either an empty result or a one-row
 * ConstantRowResult. It has no SQL to give.
 */
package ai.ontopic.bi.reformulation.impl;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.dbschema.impl.PostgreSQLQuotedIDFactory;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.injection.OntopOptimizationConfiguration;
import it.unibz.inf.ontop.injection.OntopOptimizationSettings;
import it.unibz.inf.ontop.injection.OptimizationSingletons;
import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.iq.exception.EmptyQueryException;
import it.unibz.inf.ontop.iq.node.ConstructionNode;
import it.unibz.inf.ontop.iq.node.TrueNode;
import it.unibz.inf.ontop.model.atom.DistinctVariableOnlyDataAtom;
import it.unibz.inf.ontop.model.term.Constant;
import it.unibz.inf.ontop.model.term.ImmutableFunctionalTerm;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.term.functionsymbol.FunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbol;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.TypeFactory;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import ai.ontopic.bi.reformulation.api.QueryExecutor;
import ai.ontopic.bi.reformulation.api.QuerySignature;
import ai.ontopic.bi.reformulation.api.ReformulationCallback;
import ai.ontopic.bi.reformulation.api.ReformulationResult;
import ai.ontopic.bi.reformulation.api.ReformulationSession;
import ai.ontopic.bi.reformulation.api.TypeConverter;
import ai.ontopic.bi.reformulation.error.QueryException;
import ai.ontopic.bi.reformulation.json.LensLookup;
import ai.ontopic.bi.reformulation.module.PostgresFactorySpecializer;
import ai.ontopic.bi.reformulation.module.PostgresTypeFactorySpecializer;
import ai.ontopic.bi.reformulation.typing.DbTermTypeProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.SneakyThrows;

/**
 * The reformulation session shared by the SQL endpoints of a manager. The lookup an endpoint gets
 * holds those of its views that are known to have no rows; a query that needs nothing else
 * (those views, or no relation at all) is answered by the session itself, without the database,
 * with PostgreSQL's types.
 */
public final class DefaultMapper implements ReformulationSession {

    /**
     * Built as an endpoint's injector builds its PostgresTypeFactorySpecializer, so that queries
     * parsed against the session get the server's function symbols (current_schema(), version()).
     */
    private final Supplier<OptimizationSingletons> singletons = Suppliers.memoize(() -> {
        // One settings object feeds both specializers below, so both are built from the same
        // configuration.
        OntopOptimizationSettings settings = OntopOptimizationConfiguration.defaultBuilder().build().getSettings();
        PostgresFactorySpecializer postgres = new PostgresFactorySpecializer(settings) {};
        // The PostgreSQL type factory is shared by the term type provider and the type factory
        // specializer, so both work on the same type objects.
        TypeFactory typeFactory = postgres.getGeneratedCoreSingletons().getTypeFactory();
        return new PostgresTypeFactorySpecializer(typeFactory, postgres.getGeneratedCoreSingletons().getDBFunctionsymbolFactory(),
                postgres, new DbTermTypeProvider(postgres, typeFactory) {}, settings) {}.getGeneratedOptimizationSingletons();
    });

    /**
     * A single executor serves every query. It keeps no per-query state, only lazily built shared
     * objects.
     */
    private final QueryExecutor translator = new LocalExecutor();

    @Override
    public LensLookup createReformulator(String schema, java.util.UUID reformulationId, ImmutableSet mappings) {
        // mappings is a raw set, and each element is cast to Lens, so any other element throws
        // ClassCastException. Only lenses whose tree isDeclaredAsEmpty stay in the lookup.
        ImmutableSet<Lens> emptyLenses = ((ImmutableSet<?>) mappings).stream()
                .map(l -> (Lens) l)
                .filter(l -> l.getIQ().getTree().isDeclaredAsEmpty())
                .collect(ImmutableCollectors.toSet());
        // Names are resolved with PostgreSQL's quoting rules.
        return new LensLookup(new PostgreSQLQuotedIDFactory(), emptyLenses);
    }

    @Override
    public OptimizationSingletons getSingletons() {
        // The first call builds the singletons; later calls return the same object.
        return singletons.get();
    }

    /**
     * Nothing is kept per reformulation.
     */
    @Override
    public void release(java.util.UUID reformulationId) {
    }

    @Override
    public QueryExecutor getTranslator() {
        return translator;
    }

    @Override
    public void close() {
    }

    /**
     * Answers the queries whose optimized tree is empty or a projection of constants.
     */
    private final class LocalExecutor implements QueryExecutor {

        /**
         * Built on first use from the session's core singletons, then reused for every signature.
         */
        private final Supplier<TypeConverter> typeConverter = Suppliers.memoize(() -> {
            CoreSingletons core = singletons.get().getCoreSingletons();
            return new DefaultTypeConverter(core, core.getTermFactory());
        });

        @Override
        public QuerySignature getSignature(ReformulationResult result) {
            // Types are read from the original IQ, while translate works on the optimized one.
            IQ query = result.getOriginalIQ();
            DistinctVariableOnlyDataAtom atom = query.getProjectionAtom();
            CoreSingletons core = singletons.get().getCoreSingletons();
            DBTermType stringType = core.getTypeFactory().getDBTypeFactory().getDBStringType();
            // Each projected variable, in projection order, gets the single term type found for it
            // in the tree when that type is a DB type. When there is no unique type, or the type
            // is not a DB type, it falls back to the DB string type.
            ImmutableMap<Variable, DBTermType> types = atom.getArguments().stream()
                    .collect(ImmutableCollectors.toMap(
                            Function.identity(),
                            v -> core.getUniqueTermTypeExtractor().extractSingleTermType(v, query.getTree())
                                    .filter(t -> t instanceof DBTermType)
                                    .map(t -> (DBTermType) t)
                                    .orElse(stringType)));
            return new QuerySignature(types, typeConverter.get(), atom);
        }

        /**
         * There is no native query: the answer does not come from the database.
         */
        @Override
        public String toSql(ReformulationResult result, boolean nativeConsumption) throws EmptyQueryException {
            throw new EmptyQueryException();
        }

        @Override
        @SneakyThrows
        public AbstractReformulation translate(ReformulationResult result, ReformulationCallback callback) {
            IQ iq = result.getOptimizedIQ();
            // The callbacks run in this order: onSuccess with the optimized IQ, onCompleted once
            // the signature is built, then onProgress with the row count, 0 or 1. On the failing
            // path below, onSuccess and onCompleted have already been called.
            callback.onSuccess(iq, false);
            QuerySignature signature = getSignature(result);
            callback.onCompleted();
            IQTree tree = iq.getTree();
            // A tree declared empty, such as one over the empty lenses, yields no rows.
            if (tree.isDeclaredAsEmpty()) {
                callback.onProgress(0);
                return new EmptyTupleResult(signature);
            }
            // Any other tree must reduce to constants; otherwise a QueryException is thrown, with
            // the IQ in its message.
            ImmutableList<String> row = constantRow(iq)
                    .orElseThrow(() -> new QueryException("The query needs the database: " + iq));
            callback.onProgress(1);
            return new ConstantRowResult(signature, row);
        }

        private Optional<ImmutableList<String>> constantRow(IQ iq) {
            IQTree tree = iq.getTree();
            // Only a construction node directly over a true node qualifies, that is, a projection
            // computed without reading any relation.
            if (!(tree.getRootNode() instanceof ConstructionNode) || !(tree.getChildren().get(0).getRootNode() instanceof TrueNode))
                return Optional.empty();
            ConstructionNode node = (ConstructionNode) tree.getRootNode();
            // Each projected variable is replaced through the construction node's substitution and
            // simplified, then nullary DB functions are evaluated. A variable the substitution
            // does not bind stays a variable and fails the check below. Example: SELECT 1 AS a
            // binds a to a constant, so the row holds one value, its lexical form.
            ImmutableList<ImmutableTerm> values = iq.getProjectionAtom().getArguments().stream()
                    .map(v -> node.getSubstitution().apply(v).simplify())
                    .map(this::serializedConstant)
                    .collect(ImmutableCollectors.toList());
            if (!values.stream().allMatch(t -> t instanceof Constant))
                return Optional.empty();
            return Optional.of(values.stream()
                    .map(t -> ((Constant) t).isNull() ? null : ((Constant) t).getValue())
                    .collect(ImmutableList.toImmutableList()));
        }

        /**
         * A nullary DB function whose serializer hands a constant to the term converter, as
         * current_schema() and version() do, gives that constant; any other term stays as it is.
         */
        private ImmutableTerm serializedConstant(ImmutableTerm term) {
            if (!(term instanceof ImmutableFunctionalTerm) || ((ImmutableFunctionalTerm) term).getArity() > 0)
                return term;
            FunctionSymbol symbol = ((ImmutableFunctionalTerm) term).getFunctionSymbol();
            if (!(symbol instanceof DBFunctionSymbol))
                return term;
            // The serializer runs with no arguments and with a term converter that records every
            // term passed to it and returns an empty string. The SQL text it builds is discarded,
            // and only a single recorded Constant is used.
            List<ImmutableTerm> handed = new ArrayList<>();
            ((DBFunctionSymbol) symbol).getNativeDBString(ImmutableList.of(),
                    t -> { handed.add(t); return ""; }, singletons.get().getCoreSingletons().getTermFactory());
            return handed.size() == 1 && handed.get(0) instanceof Constant ? handed.get(0) : term;
        }

        @Override
        public void close() {
        }
    }

    /**
     * One row of values.
     */
    private static final class ConstantRowResult extends AbstractReformulation {
        private final ImmutableList<String> row;
        /**
         * Set by the first hasNext call, so the row is reported once.
         */
        private boolean read;

        ConstantRowResult(QuerySignature signature, ImmutableList<String> row) {
            super(signature);
            this.row = row;
        }

        @Override
        public boolean hasNext() {
            // Returns true on the first call only; every later call returns false.
            boolean next = !read;
            read = true;
            return next;
        }

        @Override
        public String getString(int index) {
            // index is 1-based, as in JDBC, so getString(1) returns the first value. An index of 0
            // or past the row throws IndexOutOfBoundsException.
            return row.get(index - 1);
        }

        @Override
        public void close() {
        }
    }
}
