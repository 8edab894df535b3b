/*
 * Static helpers, one per backend message, each going through write, which frames the body with
 * its type byte and length. Authentication requests, ReadyForQuery and errors are flushed at once.
 * The other messages are only queued and go out with the next flush, so each exchange depends on a
 * flushing message to end it. RowDescription and DataRow choose each column's wire format through
 * ResultFormats, and the command tag is taken from the statement's first word.
 */
package ai.ontopic.bi.reformulation.session;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import it.unibz.inf.ontop.dbschema.QuotedID;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import ai.ontopic.bi.reformulation.api.QuerySignature;
import ai.ontopic.bi.reformulation.codec.PgType;
import ai.ontopic.bi.reformulation.codec.PgTypes;
import ai.ontopic.bi.reformulation.server.ResultFormat;
import ai.ontopic.bi.reformulation.server.ResultFormats;

/**
 * Writes the backend messages of the PostgreSQL protocol 3.0: a type byte, a length that counts
 * itself, then the body. Messages the client waits on are flushed.
 */
final class MessageWriter {

	/**
	 * Subcodes of the R (authentication) message, written as the first int of its body.
	 */
	private static final int AUTHENTICATION_OK = 0;
	private static final int AUTHENTICATION_SASL = 10;
	private static final int AUTHENTICATION_SASL_CONTINUE = 11;
	private static final int AUTHENTICATION_SASL_FINAL = 12;

	private MessageWriter() {
	}

	private static ChannelFuture write(Channel channel, char type, boolean flush, Consumer<ByteBuf> body) {
		ByteBuf buf = channel.alloc().buffer();
		buf.writeByte(type);
		// The length is written as a placeholder and patched after the body. It counts its own
		// four bytes but not the type byte, so an empty body gives 4.
		int lengthIndex = buf.writerIndex();
		buf.writeInt(0);
		body.accept(buf);
		buf.setInt(lengthIndex, buf.writerIndex() - lengthIndex);
		// Unflushed writes wait in the channel's outbound buffer until a later call flushes.
		return flush ? channel.writeAndFlush(buf) : channel.write(buf);
	}

	private static void writeCString(ByteBuf buf, String value) {
		// UTF-8 bytes followed by a zero byte, the protocol's string form.
		buf.writeCharSequence(value, StandardCharsets.UTF_8);
		buf.writeByte(0);
	}

	static ChannelFuture writeAuthenticationSASL(Channel channel, String mechanism) {
		return write(channel, 'R', true, buf -> {
			buf.writeInt(AUTHENTICATION_SASL);
			writeCString(buf, mechanism);
			// The mechanism list is itself zero-terminated, so this extra zero byte after the
			// single name ends the list.
			buf.writeByte(0);
		});
	}

	/**
	 * SASL data is written raw, without a terminator; the reader takes its length from the message
	 * length. Flushed because the client must answer before authentication can continue.
	 */
	static ChannelFuture writeAuthenticationSASLContinue(Channel channel, String data) {
		return write(channel, 'R', true, buf -> {
			buf.writeInt(AUTHENTICATION_SASL_CONTINUE);
			buf.writeCharSequence(data, StandardCharsets.UTF_8);
		});
	}

	static ChannelFuture writeAuthenticationSASLFinal(Channel channel, String data) {
		// Not flushed: it goes out together with the AuthenticationOk and ReadyForQuery that
		// follow in ProtocolHandler, or with the FATAL error if validation fails.
		return write(channel, 'R', false, buf -> {
			buf.writeInt(AUTHENTICATION_SASL_FINAL);
			buf.writeCharSequence(data, StandardCharsets.UTF_8);
		});
	}

	static ChannelFuture writeAuthenticationOk(Channel channel) {
		return write(channel, 'R', false, buf -> buf.writeInt(AUTHENTICATION_OK));
	}

	static ChannelFuture writeParameterStatus(Channel channel, String name, String value) {
		return write(channel, 'S', false, buf -> {
			writeCString(buf, name);
			writeCString(buf, value);
		});
	}

	static ChannelFuture writeBackendKeyData(Channel channel, int processId, int secretKey) {
		return write(channel, 'K', false, buf -> {
			buf.writeInt(processId);
			buf.writeInt(secretKey);
		});
	}

	static ChannelFuture writeReadyForQuery(Channel channel, TransactionState state) {
		// The body is the transaction state's single symbol byte, and the flush also sends every
		// message queued before it.
		return write(channel, 'Z', true, buf -> buf.writeByte(state.getSymbol()));
	}

	static ChannelFuture writeParseComplete(Channel channel) {
		return write(channel, '1', false, buf -> { });
	}

	static ChannelFuture writeBindComplete(Channel channel) {
		return write(channel, '2', false, buf -> { });
	}

	static ChannelFuture writeCloseComplete(Channel channel) {
		return write(channel, '3', false, buf -> { });
	}

	static ChannelFuture writeNoData(Channel channel) {
		return write(channel, 'n', false, buf -> { });
	}

	/**
	 * EmptyQueryResponse, the answer to an empty query string.
	 */
	static ChannelFuture writeEmptyQueryResponse(Channel channel) {
		return write(channel, 'I', false, buf -> { });
	}

	static ChannelFuture writeParameterDescription(Channel channel, @Nullable Integer[] types) {
		// A null array becomes zero parameters, and a null entry is sent as type 0, which the
		// protocol reads as unspecified.
		Integer[] oids = types == null ? new Integer[0] : types;
		return write(channel, 't', false, buf -> {
			buf.writeShort(oids.length);
			for (Integer oid : oids) buf.writeInt(oid == null ? 0 : oid);
		});
	}

	/**
	 * One field per signature column, typed by the PostgreSQL type its type name stands for.
	 */
	static ChannelFuture writeRowDescription(Channel channel, QuerySignature signature, @Nullable ResultFormat[] formats) {
		ImmutableList<QuotedID> ids = signature.getIds();
		ImmutableMap<QuotedID, String> typeNames = signature.getNamesByIdentifier();
		return write(channel, 'T', false, buf -> {
			buf.writeShort(ids.size());
			for (int i = 0; i < ids.size(); i++) {
				// Each column's type name is looked up by its id in the signature and resolved
				// through PgTypes.forName.
				PgType type = PgTypes.forName(typeNames.get(ids.get(i)));
				writeCString(buf, ids.get(i).getName());
				// Table oid and column number are both 0, so no field is tied to a table column.
				buf.writeInt(0);
				buf.writeShort(0);
				buf.writeInt(type.getOid());
				buf.writeShort(type.getLength());
				buf.writeInt(type.getModifier());
				// The format code is the ordinal of the chosen ResultFormat: 0 for text, 1 for
				// binary.
				buf.writeShort(ResultFormats.formatFor(formats, i).ordinal());
			}
		});
	}

	/**
	 * Text columns carry the value's text, binary ones the type's binary form; null is length -1.
	 */
	@SuppressWarnings("unchecked")
	static ChannelFuture writeDataRow(Channel channel, List<String> values, List<PgType> types, @Nullable ResultFormat[] formats) {
		return write(channel, 'D', false, buf -> {
			// The column count comes from values, and types and formats are indexed by the same
			// position, so all three must line up.
			buf.writeShort(values.size());
			for (int i = 0; i < values.size(); i++) {
				String value = values.get(i);
				// A null value is sent as length -1 with no bytes, and its type is not consulted.
				if (value == null) {
					buf.writeInt(-1);
				} else if (ResultFormats.formatFor(formats, i) == ResultFormat.BINARY) {
					// Binary columns are written by the PgType's writeValue and text columns by
					// writeLengthPrefixed, both codec methods.
					types.get(i).writeValue(buf, value);
				} else {
					types.get(i).writeLengthPrefixed(buf, value);
				}
			}
		});
	}

	/**
	 * The command tag is read from the statement: "SELECT n" for queries, the command's name
	 * otherwise.
	 */
	static ChannelFuture writeCommandComplete(Channel channel, String statement, long rowCount) {
		return write(channel, 'C', false, buf -> writeCString(buf, commandTag(statement, rowCount)));
	}

	private static String commandTag(String statement, long rowCount) {
		// The statement is trimmed, cut at whitespace, an opening parenthesis or a semicolon, and
		// uppercased. For example, "with x as (...) select" gives WITH and so "SELECT n", while
		// "set search_path" gives SET.
		String word = statement.trim().split("[\\s(;]", 2)[0].toUpperCase(Locale.ROOT);
		switch (word) {
			case "SELECT":
			case "WITH":
			case "VALUES":
			case "TABLE":
				return "SELECT " + rowCount;
			case "START":
				return "START TRANSACTION";
			case "END":
				return "COMMIT";
			case "ABORT":
				return "ROLLBACK";
			default:
				// Any other first word becomes the whole tag with no row count, for example BEGIN,
				// COMMIT or SHOW.
				return word;
		}
	}

	/**
	 * An ERROR the session survives. The error of a completion stage is reported by its cause.
	 */
	static ChannelFuture writeError(Channel channel, Throwable error) {
		// Only a CompletionException that has a cause is unwrapped, and only one level deep.
		Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
		// A null message falls back to the exception's class name, so the M field always carries
		// text.
		String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
		// XX000 is the SQLSTATE for internal_error.
		return writeError(channel, "ERROR", "XX000", message);
	}

	static ChannelFuture writeError(Channel channel, String severity, String code, String message) {
		// Fields are pairs of a code byte and a string: S and V both carry the severity, C the
		// SQLSTATE and M the message, and a final zero byte ends the list. Flushed, so the client
		// sees the error even when no ReadyForQuery follows.
		return write(channel, 'E', true, buf -> {
			buf.writeByte('S');
			writeCString(buf, severity);
			buf.writeByte('V');
			writeCString(buf, severity);
			buf.writeByte('C');
			writeCString(buf, code);
			buf.writeByte('M');
			writeCString(buf, message);
			buf.writeByte(0);
		});
	}
}
