/*
 * Rewrites an IQ tree so that aggregation functions become typed functional terms. As the base
 * class traverses recursively, each aggregation node is handled by transformAggregation. Its child
 * is transformed first. Then every substitution entry whose function symbol is a
 * DBAggregationFunctionSymbol is rebuilt with the database type of its single argument. The type
 * extractor infers that type from the child subtree. The term factory is stored but not read in
 * the code shown.
 */
package ai.ontopic.bi.reformulation.typing;

import com.google.common.collect.ImmutableList;

import ai.ontopic.bi.reformulation.dbtype.DBAggregationFunctionSymbol;
import it.unibz.inf.ontop.exception.MinorOntopInternalBugException;
import it.unibz.inf.ontop.injection.IntermediateQueryFactory;
import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.iq.node.AggregationNode;
import it.unibz.inf.ontop.iq.transform.impl.DefaultRecursiveIQTreeVisitingTransformer;
import it.unibz.inf.ontop.iq.type.SingleTermTypeExtractor;
import it.unibz.inf.ontop.model.term.ImmutableFunctionalTerm;
import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.model.term.TermFactory;
import it.unibz.inf.ontop.model.type.DBTermType;

public final class AggregationTypingTransformer extends DefaultRecursiveIQTreeVisitingTransformer {

  private final SingleTermTypeExtractor typeExtractor;
  private final TermFactory termFactory;

  protected AggregationTypingTransformer(
    IntermediateQueryFactory factory,
    SingleTermTypeExtractor typeExtractor,
    TermFactory termFactory
  ) {
    super(factory);
    this.typeExtractor = typeExtractor;
    this.termFactory = termFactory;
  }

  /**
   * Handles aggregation nodes reached by the base transformer's traversal, so aggregations nested
   * deeper in the tree are typed too.
   */
  public final IQTree transformAggregation(IQTree tree, AggregationNode rootNode, IQTree child) {
    // The child is transformed before the node's own terms, so inner aggregation nodes are
    // rewritten first.
    final var treeChild = this.transform(child);
    final var originalSubstitution = rootNode.getSubstitution();
    // Terms whose symbols are not aggregation symbols pass through unchanged. Only
    // DBAggregationFunctionSymbol terms are rebuilt.
    final var substitution = originalSubstitution.transform(term -> {
      final var function = term.getFunctionSymbol();
      if (function instanceof DBAggregationFunctionSymbol) {
        final DBAggregationFunctionSymbol dbFunction = (DBAggregationFunctionSymbol) function;
        final var arguments = term.getTerms();

        // An aggregation term must have exactly one argument. Any other count stops the
        // transformation with an internal-bug exception.
        if (arguments.size() != 1) {
          throw new MinorOntopInternalBugException(
            "Was expecting the not yet typed equalities to be binary"
          );
        }

        final var argument = arguments.get(0);

        // The argument's type is inferred against the original child, not the transformed one. A
        // type that is missing, or that is not a DBTermType, raises a RuntimeException instead of
        // leaving the term untyped.
        return this.typeExtractor.extractSingleTermType(argument, child)
          .filter(type -> type instanceof DBTermType)
          .map(type -> (DBTermType) type)
          .map(type -> dbFunction.createFunctionalTerm(type, argument))
          .orElseThrow(() -> new RuntimeException("Could extract the type of " + argument + " for " + dbFunction));

      } else {
        return term;
      }
    });

    // Returns the same tree instance when nothing changed, which lets callers detect a no-op by
    // identity or equality.
    if (treeChild.equals(child) && substitution.equals(originalSubstitution)) {
      return tree;
    }

    // The grouping variables are kept as they were. Only the substitution and the child are
    // replaced.
    return this.iqFactory.createUnaryIQTree(
      this.iqFactory.createAggregationNode(rootNode.getGroupingVariables(), substitution),
      treeChild
    );
  }

  /**
   * Types a single term the same way transformAggregation does: aggregation symbols are rebuilt
   * and any other term is returned as is.
   */
  private ImmutableFunctionalTerm typeTerm(ImmutableFunctionalTerm term, IQTree child) {
    final var function = term.getFunctionSymbol();
    if (function instanceof DBAggregationFunctionSymbol) {
      final DBAggregationFunctionSymbol dbFunction = (DBAggregationFunctionSymbol) function;
      return typeTerm(dbFunction, term.getTerms(), child);

    } else {
      return term;
    }
  }

  /**
   * Same rule as inside transformAggregation: exactly one argument, whose DB type comes from the
   * child. Failure to find that type throws.
   */
  private ImmutableFunctionalTerm typeTerm(DBAggregationFunctionSymbol dbFunction, ImmutableList<? extends ImmutableTerm> arguments, IQTree child) {
    if (arguments.size() != 1) {
      throw new MinorOntopInternalBugException(
        "Was expecting the not yet typed equalities to be binary"
      );
    }

    final var argument = arguments.get(0);

    return this.typeExtractor.extractSingleTermType(argument, child)
      .filter(type -> type instanceof DBTermType)
      .map(type -> (DBTermType) type)
      .map(type -> dbFunction.createFunctionalTerm(type, argument))
      .orElseThrow(() -> new RuntimeException("Could extract the type of " + argument + " for " + dbFunction));
  }

}
