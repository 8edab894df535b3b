/*
 * A reformulation result that holds a query signature but never has a row. hasNext always returns
 * false, close does nothing, and every getString call throws UnsupportedQueryException.
 */
package ai.ontopic.bi.reformulation.impl;

import com.google.common.collect.ImmutableMap;

import it.unibz.inf.ontop.model.atom.DistinctVariableOnlyDataAtom;
import it.unibz.inf.ontop.model.term.Variable;
import it.unibz.inf.ontop.model.type.DBTermType;

import ai.ontopic.bi.reformulation.api.QuerySignature;
import ai.ontopic.bi.reformulation.api.TypeConverter;
import ai.ontopic.bi.reformulation.error.UnsupportedQueryException;

public final class EmptyTupleResult extends AbstractReformulation {

	private EmptyTupleResult(DistinctVariableOnlyDataAtom atom, ImmutableMap<Variable, DBTermType> map, TypeConverter typeConverter) {
		super(map, typeConverter, atom);
	}

	protected EmptyTupleResult(QuerySignature signature) {
		super(signature);
	}
	
	@Override
	public final boolean hasNext() {
		return false;
	}

	@Override
	public final void close() {
	}

	/**
	 * No row is ever current, so there is no value at any index, including valid column positions.
	 */
	@Override
	public final String getString(int index) throws UnsupportedQueryException {
		throw new UnsupportedQueryException("No tuple");
	}
}
