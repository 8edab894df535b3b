/*
 * Base for query statements that holds one query signature, set once at construction. Subclasses
 * can pass in the parts and let the signature be built, or pass a ready signature. Because
 * getSignature is final, every subclass returns exactly the stored signature.
 */
package ai.ontopic.bi.reformulation.impl;

import com.google.common.collect.ImmutableMap;

import ai.ontopic.bi.reformulation.api.QueryStatement;
import ai.ontopic.bi.reformulation.api.QuerySignature;
import ai.ontopic.bi.reformulation.api.TypeConverter;
import it.unibz.inf.ontop.model.atom.DistinctVariableOnlyDataAtom;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.type.DBTermType;

public abstract class AbstractReformulation implements QueryStatement {
  protected final QuerySignature signature;

  /**
   * Builds the signature from the variable types, the type converter and the answer atom.
   */
  protected AbstractReformulation(final ImmutableMap<Variable, DBTermType> termTypes,
                                  final TypeConverter typeConverter,
                                  final DistinctVariableOnlyDataAtom answerAtom) {
    this.signature = new QuerySignature(termTypes, typeConverter, answerAtom);
  }

  /**
   * Stores the given signature as is, with no rebuilding.
   */
  public AbstractReformulation(final QuerySignature signature) {
    this.signature = signature;
  }

  @Override
  public final QuerySignature getSignature() {
    return this.signature;
  }
}
