/*
 * Immutable value for a bound portal. Its statement kind is worked out once, in the constructor,
 * through detectType, and ProtocolHandler routes execution on that kind. detectType strips leading
 * comments and one trailing semicolon, then classifies the statement by its first word against
 * fixed keyword sets.
 */
package ai.ontopic.bi.reformulation.session;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import ai.ontopic.bi.reformulation.server.ResultFormat;

/**
 * A statement bound to its parameter values (as text) and the result formats the client asked
 * for.
 */
public final class Portal {
	private static final ImmutableSet<String> SELECT_WORDS = ImmutableSet.of("SELECT", "WITH", "VALUES", "TABLE");
	private static final ImmutableSet<String> MODIFICATION_WORDS = ImmutableSet.of(
		"INSERT", "UPDATE", "DELETE", "MERGE", "CREATE", "DROP", "ALTER", "TRUNCATE", "COPY", "GRANT", "REVOKE");
	private static final Pattern LEADING_COMMENTS = Pattern.compile("^(\\s*(--[^\\n]*|/\\*.*?\\*/))*", Pattern.DOTALL);

	private final String name;
	private final String statement;
	private final ResultFormat[] resultFormats;
	private final ImmutableList<String> params;
	private final StatementType type;

	public Portal(String name, String statement, ResultFormat[] resultFormats, ImmutableList<String> params) {
		this.name = name;
		this.statement = statement;
		this.resultFormats = resultFormats;
		this.params = params;
		this.type = detectType(statement);
	}

	/**
	 * Reads the kind from the first word of the SQL after its leading comments.
	 */
	public static StatementType detectType(String sql) {
		String text = LEADING_COMMENTS.matcher(sql).replaceFirst("").trim();
		// Only one trailing semicolon is removed: "select 1;" becomes "select 1", and ";" alone
		// becomes empty and is reported as EMPTY_STRING.
		if (text.endsWith(";")) text = text.substring(0, text.length() - 1).trim();
		if (text.isEmpty()) return StatementType.EMPTY_STRING;
		// For example, "select(1)" gives SELECT because the split also stops at a parenthesis.
		// Words are compared in uppercase using the root locale.
		String word = text.split("[\\s(;]", 2)[0].toUpperCase(Locale.ROOT);
		if (SELECT_WORDS.contains(word)) return StatementType.SELECT_QUERY;
		if (MODIFICATION_WORDS.contains(word)) return StatementType.MODIFICATION_QUERY;
		switch (word) {
			case "BEGIN":
			case "START":
				return StatementType.TRANSACTION_BEGIN;
			case "COMMIT":
			case "END":
			case "ROLLBACK":
			case "ABORT":
				return StatementType.TRANSACTION_COMMIT;
			case "SET":
			case "RESET":
				return StatementType.SET_SOME_ATTRIBUTE_STATEMENT;
			case "SHOW":
				return StatementType.SHOW_STATEMENT;
			// Any other first word, such as DECLARE or LISTEN, gives NO_RESULT_STATEMENT, which
			// ProtocolHandler hands to a CommandCompleteHandler.
			default:
				return StatementType.NO_RESULT_STATEMENT;
		}
	}

	public String getName() {
		return name;
	}

	public String getStatement() {
		return statement;
	}

	public StatementType getType() {
		return type;
	}

	public ResultFormat[] getResultFormats() {
		// The stored array itself is returned, so callers share it with the portal.
		return resultFormats;
	}

	public ImmutableList<String> getParams() {
		return params;
	}

	/**
	 * Bound values carry no types of their own: a portal's description has none.
	 */
	public @Nullable ImmutableList<Integer> getParamTypes() {
		return null;
	}
}
