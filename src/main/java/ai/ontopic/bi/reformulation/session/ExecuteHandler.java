/*
 * Completion handler that streams an open query cursor to the client as data rows, then sends a
 * command-complete message with the number of rows sent. Column types come from the cursor's
 * signature. Rows stop at the cursor's end or at the row limit. Errors are written to the client
 * before the base handler is failed.
 */
package ai.ontopic.bi.reformulation.session;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.netty.channel.Channel;

import it.unibz.inf.ontop.dbschema.QuotedID;
import it.unibz.inf.ontop.utils.ImmutableCollectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ai.ontopic.bi.reformulation.api.QuerySignature;
import ai.ontopic.bi.reformulation.api.QueryStatement;
import ai.ontopic.bi.reformulation.codec.PgType;
import ai.ontopic.bi.reformulation.codec.PgTypes;
import ai.ontopic.bi.reformulation.server.ResultFormat;

final class ExecuteHandler extends CompletionHandler {
	private final String statement;
	private final Channel channel;
	private final TransactionState state;
	private final ResultFormat[] resultFormats;
	private final @Nullable QueryStatement cursor;
	private long rowsSent = 0;
	/**
	 * Zero or a negative value means no row limit.
	 */
	private long maxRows;

	ExecuteHandler(String statement, Channel channel, TransactionState state, @Nullable ResultFormat[] resultFormats, QueryStatement cursor, long maxRows) {
		this.statement = statement;
		this.channel = channel;
		this.state = state;
		this.resultFormats = resultFormats;
		this.cursor = cursor;
		this.maxRows = maxRows;
	}

	@Override
	public final void finish() {
		// An empty query gets an empty-query response and then ready-for-query, and the base
		// handler is completed as successful.
		MessageWriter.writeEmptyQueryResponse(channel);
		MessageWriter.writeReadyForQuery(channel, state);
		super.run(true);
	}

	@Override
	public final void run(boolean success) {
		// A true flag skips streaming and completes at once; only false reads the cursor.
		if (success)  {
			super.run(true);
			return;
		}
		try {
			QuerySignature signature = cursor.getSignature();
			ImmutableList<QuotedID> ids = signature.getIds();
			ImmutableMap<QuotedID, String> namesByIdentifier = signature.getNamesByIdentifier();
			// Each column's PostgreSQL type is looked up by the type name mapped to its
			// identifier, keeping column order.
			ImmutableList<PgType> types = IntStream.range(0, ids.size())
				.mapToObj(index -> PgTypes.forName(namesByIdentifier.get(ids.get(index))))
				.collect(ImmutableCollectors.toList());
			while (cursor.hasNext() && (maxRows <= 0 || rowsSent < maxRows)) {
				List<String> values = Collections.synchronizedList(new ArrayList<>());
				// Cursor columns are read by 1-based position, so list index 0 holds position 1.
				for (int i = 0; i < ids.size(); i++) values.add(cursor.getString(i + 1));
				// The channel is flushed before rows 0, 1000, 2000 and so on, so buffered rows
				// leave in batches and not only at the end.
				if (rowsSent % 1000 == 0) channel.flush();

				MessageWriter.writeDataRow(channel, values, types, resultFormats);
				rowsSent += 1;
			}
			cursor.close();
			// With maxRows 2 and five rows available, the loop stops after two rows and the count
			// written is 2.
			MessageWriter.writeCommandComplete(channel, statement, rowsSent)
				.addListener(future -> super.run(false));

		}
		catch (Throwable error) {
			// The cursor is closed on failure too, and the failure is passed on once written.
			try {
				cursor.close();
			} catch (Throwable closeError) {
				error.addSuppressed(closeError);
			}
			fail(error);
		}
	}

	@Override
	public final void fail(@Nonnull Throwable error) {
		MessageWriter.writeError(channel, error).addListener(future -> super.fail(error));
	}
}
