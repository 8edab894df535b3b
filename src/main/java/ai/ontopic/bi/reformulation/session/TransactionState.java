/*
 * Transaction status of a session, each with a one-character symbol read through getSymbol.
 * Session switches between IDLE and IN_TRANSACTION, and ready-for-query messages are written with
 * a state.
 */
package ai.ontopic.bi.reformulation.session;

public enum TransactionState {
	IDLE('I'),
	IN_TRANSACTION('T'),
	FAILED_TRANSACTION('E');

	private final char symbol;

	private static TransactionState[] copyValues() {
		return TransactionState.values().clone();
	}

	private static TransactionState fromName(String name) {
		return Enum.valueOf(TransactionState.class, name);
	}

	TransactionState(char symbol) {
		this.symbol = symbol;
	}

	public final char getSymbol() {
		return symbol;
	}
}
