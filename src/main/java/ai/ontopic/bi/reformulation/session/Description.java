/*
 * Immutable value returned by Session.describe. ProtocolHandler reads its type to choose between
 * RowDescription and NoData, and passes its SQL to the engine to obtain the signature.
 */
package ai.ontopic.bi.reformulation.session;

import com.google.common.collect.ImmutableList;

/**
 * What Describe answers about a statement or a portal: its kind, its SQL and its parameter types.
 */
public final class Description {
	private final StatementType type;
	private final String sql;
	private final ImmutableList<Integer> paramTypes;

	public Description(StatementType type, String sql, ImmutableList<Integer> paramTypes) {
		this.type = type;
		this.sql = sql;
		this.paramTypes = paramTypes;
	}

	public StatementType getType() {
		return type;
	}

	public String getSql() {
		return sql;
	}

	public ImmutableList<Integer> getParamTypes() {
		return paramTypes;
	}
}
