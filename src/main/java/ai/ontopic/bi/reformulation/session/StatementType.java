/*
 * Kinds of statement a portal can hold, each with a fixed integer code from 1 to 8 in declaration
 * order. Session branches on MODIFICATION_QUERY, TRANSACTION_BEGIN and TRANSACTION_COMMIT when
 * executing.
 */
package ai.ontopic.bi.reformulation.session;

public enum StatementType {
	EMPTY_STRING(1),                  // ''
	TRANSACTION_BEGIN(2),             // BEGIN
	TRANSACTION_COMMIT(3),            // COMMIT
	SELECT_QUERY(4),                  // SELECT ...
	MODIFICATION_QUERY(5),
	NO_RESULT_STATEMENT(6),
	SET_SOME_ATTRIBUTE_STATEMENT(7),
	SHOW_STATEMENT(8);

	public static StatementType[] copyValues() {
		return values().clone();
	}
	private static StatementType fromName(String name) { return Enum.valueOf(StatementType.class, name); }
	private int code;
	StatementType(int code) { this.code = code; }
	private int getCode() { return code; }
}
