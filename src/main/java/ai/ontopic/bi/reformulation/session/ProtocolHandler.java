/*
 * Netty handler for one client connection: FrameDecoder cuts the frames, and this handler
 * dispatches them by the decoder's phase. startup reads the protocol version and parameters,
 * records user and database, and asks for SCRAM. authenticate runs the two SASL rounds, validates
 * the user's access to the database, creates the engine and moves the phase to READY. After that,
 * dispatch runs simple queries directly and extended-protocol messages through the Session, whose
 * statements, portals and deferred executions are shared with the handlers created here. Replies
 * go through a BufferingChannel, and each frame's payload is released after handling.
 */
package ai.ontopic.bi.reformulation.session;

import com.bolyartech.scram_sasl.common.ScramException;
import com.bolyartech.scram_sasl.server.ScramServerFunctionality;
import com.bolyartech.scram_sasl.server.ScramServerFunctionalityImpl;
import com.bolyartech.scram_sasl.server.UserData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import it.unibz.inf.ontop.evaluator.QueryContext;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ai.ontopic.bi.reformulation.api.QueryEngine;
import ai.ontopic.bi.reformulation.api.QueryStatement;
import ai.ontopic.bi.reformulation.auth.ScramConstants;
import ai.ontopic.bi.reformulation.auth.UserStore;
import ai.ontopic.bi.reformulation.core.Extractor;
import ai.ontopic.bi.reformulation.core.Validator;
import ai.ontopic.bi.reformulation.error.ReformulationException;
import ai.ontopic.bi.reformulation.server.BufferingChannel;
import ai.ontopic.bi.reformulation.server.DataRows;
import ai.ontopic.bi.reformulation.server.Frame;
import ai.ontopic.bi.reformulation.server.ResultFormat;
import ai.ontopic.bi.reformulation.server.ResultFormats;
import ai.ontopic.bi.reformulation.server.WireProtocolException;

/**
 * One connection of the PostgreSQL protocol 3.0: the startup message, SCRAM-SHA-256
 * authentication against the user store, the check that the database names an SQL endpoint the
 * user may query, then the simple and extended query protocols over that endpoint's engine.
 */
public final class ProtocolHandler extends SimpleChannelInboundHandler<Frame> {

	private static final Logger logger = LoggerFactory.getLogger(ProtocolHandler.class);

	private static final String MECHANISM = "SCRAM-SHA-256";
	private static final int PROTOCOL_MAJOR_VERSION = 3;
	/**
	 * Empty, which in the protocol means every column is text.
	 */
	private static final ResultFormat[] TEXT_FORMATS = new ResultFormat[0];
	/**
	 * Matches only a semicolon at the very end, together with any whitespace after it.
	 */
	private static final Pattern TRAILING_SEMICOLON = Pattern.compile(";\\s*$");

	/**
	 * Reported at startup, as version() and pg_settings answer.
	 */
	private static final Map<String, String> PARAMETER_STATUS = Map.of(
		"server_version", "8.3",
		"server_encoding", "UTF8",
		"client_encoding", "UTF8",
		"DateStyle", "ISO, MDY",
		"integer_datetimes", "on",
		"standard_conforming_strings", "on",
		"TimeZone", "Europe/Berlin");

	private final Validator validator;
	private final Extractor assignmentExtractor;
	private final FrameDecoder frameDecoder;
	private final UserStore userStore;
	private final Function<String, QueryEngine> databaseFactory;
	/**
	 * Per-connection registry of statements and portals, closed when the channel goes inactive.
	 */
	private final Session session = new Session();
	/**
	 * One query context with no entries, reused for every query on this connection.
	 */
	private final QueryContext queryContext = new QueryContext.DefaultFactory().create(ImmutableMultimap.of());

	/**
	 * Set in handlerAdded, so every write goes through the buffering wrapper rather than the raw
	 * Netty channel.
	 */
	private BufferingChannel channel;
	private String user;
	private String database;
	/**
	 * Created on the first SASL message; while it is null, the next p message is read as the
	 * initial response.
	 */
	private ScramServerFunctionality scram;
	/**
	 * Null until authentication succeeds. dispatch only runs after that point, so the query
	 * methods rely on it being set.
	 */
	private QueryEngine engine;
	/**
	 * After an error in the extended protocol, messages are skipped up to the next Sync.
	 */
	private boolean skipUntilSync;

	public ProtocolHandler(Validator validator, Extractor assignmentExtractor, FrameDecoder frameDecoder,
						   UserStore userStore, Function<String, QueryEngine> databaseFactory) {
		this.validator = validator;
		this.assignmentExtractor = assignmentExtractor;
		this.frameDecoder = frameDecoder;
		this.userStore = userStore;
		this.databaseFactory = databaseFactory;
	}

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) {
		channel = new BufferingChannel(ctx.channel());
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// Releases the session's statements and portals when the client disconnects, whatever
		// phase the connection was in.
		session.close();
		super.channelInactive(ctx);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		logger.warn("Closing wire protocol connection: {}", cause.getMessage());
		// Any uncaught error ends the connection, and only its message is logged.
		ctx.close();
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Frame frame) {
		try {
			// The phase is read from the decoder, so this handler reads each frame with the same
			// layout the decoder just used to cut it.
			switch (frameDecoder.getPhase()) {
				case STARTUP:
					startup(frame.getPayload());
					break;
				case AUTHENTICATION:
					authenticate(frame);
					break;
				default:
					dispatch(frame);
			}
		} catch (WireProtocolException | IndexOutOfBoundsException e) {
			fatal("08P01", "invalid message format");
		} finally {
			// Releases the retained payload slice from FrameDecoder on every path, including after
			// errors.
			frame.release();
		}
	}

	private void fatal(String code, String message) {
		// The FATAL error is flushed, and the channel closes only once that write completes, so
		// the client receives the message first.
		MessageWriter.writeError(channel, "FATAL", code, message).addListener(f -> channel.close());
	}

	private static String readCString(ByteBuf buf) {
		// Searches for the zero byte between the reader and writer indexes; if there is none, the
		// message is malformed.
		int end = buf.indexOf(buf.readerIndex(), buf.writerIndex(), (byte) 0);
		if (end < 0) throw new WireProtocolException();
		String value = buf.toString(buf.readerIndex(), end - buf.readerIndex(), StandardCharsets.UTF_8);
		// Moves the reader past the terminator: for "ab\0cd" it returns ab and leaves the index on
		// c.
		buf.readerIndex(end + 1);
		return value;
	}

	// ----
	// STARTUP AND AUTHENTICATION
	// ----

	private void startup(ByteBuf payload) {
		int version = payload.readInt();
		Map<String, String> parameters = new HashMap<>();
		String name;
		// Name/value pairs end at an empty name or at the end of the payload, and a repeated name
		// keeps its last value. The parameters are read before the version check, so a malformed
		// list fails first.
		while (payload.isReadable() && !(name = readCString(payload)).isEmpty()) {
			parameters.put(name, readCString(payload));
		}
		// The upper 16 bits carry the major version and the lower 16 the minor, so 196608 reads as
		// 3.0.
		if (version >> 16 != PROTOCOL_MAJOR_VERSION) {
			fatal("0A000", "unsupported frontend protocol " + (version >> 16) + "." + (version & 0xFFFF));
			return;
		}
		user = parameters.get("user");
		if (user == null) {
			fatal("28000", "no PostgreSQL user name specified in startup packet");
			return;
		}
		// Without a database parameter, the user name serves as the database name, as PostgreSQL
		// does.
		database = parameters.getOrDefault("database", user);
		// Set before the SASL request goes out, so the client's answer is decoded as a typed
		// frame.
		frameDecoder.setPhase(ConnectionPhase.AUTHENTICATION);
		MessageWriter.writeAuthenticationSASL(channel, MECHANISM);
	}

	/**
	 * SASLInitialResponse, then SASLResponse. The SCRAM user name is ignored: the startup user is
	 * the one authenticated, as PostgreSQL does.
	 */
	private void authenticate(Frame frame) {
		if (frame.getType() != 'p') {
			fatal("08P01", "expected SASL response, got message type " + (char) frame.getType());
			return;
		}
		ByteBuf payload = frame.getPayload();
		if (scram == null) {
			String mechanism = readCString(payload);
			// The int is the byte count of the client-first message. -1, meaning no data, is
			// clamped to 0 and gives an empty string.
			int length = payload.readInt();
			String clientFirst = payload.readCharSequence(Math.max(length, 0), StandardCharsets.UTF_8).toString();
			if (!MECHANISM.equals(mechanism)) {
				fatal("28000", "client selected an invalid SASL authentication mechanism");
				return;
			}
			scram = new ScramServerFunctionalityImpl(ScramConstants.DIGEST_ALGORITHM, ScramConstants.MAC_ALGORITHM);
			// A null result means the client-first message could not be parsed.
			if (scram.handleClientFirstMessage(clientFirst) == null) {
				fatal("08P01", "malformed SCRAM message");
				return;
			}
			final UserData userData;
			try {
				// A lookup failure gets the same password message as a wrong proof, and the
				// exchange stops before any server-first message.
				userData = userStore.findUser(user);
			} catch (ReformulationException e) {
				fatal("28P01", passwordFailed());
				return;
			}
			// The server-first message is built from the stored user data.
			MessageWriter.writeAuthenticationSASLContinue(channel, scram.prepareFirstMessage(userData));
			return;
		}
		String serverFinal;
		try {
			// The rest of the payload is the client-final message. A ScramException and a null
			// result are both treated as a failed proof.
			serverFinal = scram.prepareFinalMessage(payload.toString(StandardCharsets.UTF_8));
		} catch (ScramException e) {
			serverFinal = null;
		}
		if (serverFinal == null) {
			fatal("28P01", passwordFailed());
			return;
		}
		// Server-final and AuthenticationOk are queued unflushed; the database check below decides
		// whether ReadyForQuery or a FATAL error follows them.
		MessageWriter.writeAuthenticationSASLFinal(channel, serverFinal);
		MessageWriter.writeAuthenticationOk(channel);
		try {
			// On failure, 3D000 (invalid_catalog_name) ends the connection, even though
			// AuthenticationOk is already queued.
			validator.validate(user, assignmentExtractor.extract(user), database);
		} catch (ReformulationException e) {
			fatal("3D000", e.getMessage());
			return;
		}
		// Created only after validation, once per connection.
		engine = databaseFactory.apply(database);
		PARAMETER_STATUS.forEach((name, value) -> MessageWriter.writeParameterStatus(channel, name, value));
		// Process id and secret key are random per connection and are not stored here.
		MessageWriter.writeBackendKeyData(channel, ThreadLocalRandom.current().nextInt(), ThreadLocalRandom.current().nextInt());
		// Set before ReadyForQuery is written, so the next frame is dispatched as a query message.
		frameDecoder.setPhase(ConnectionPhase.READY);
		MessageWriter.writeReadyForQuery(channel, session.getTransactionState());
	}

	private String passwordFailed() {
		// Quotes the startup user name; the text is the same for a failed lookup and a wrong
		// proof.
		return "password authentication failed for user \"" + user + "\"";
	}

	// ----
	// QUERIES
	// ----

	private void dispatch(Frame frame) {
		byte type = frame.getType();
		ByteBuf payload = frame.getPayload();
		// Terminate closes the connection at once, even while skipping to a Sync.
		if (type == 'X') {
			channel.close();
			return;
		}
		// A simple query is handled even while skipping, and it leaves skipUntilSync as it was.
		if (type == 'Q') {
			simpleQuery(readCString(payload));
			return;
		}
		// After an extended-protocol error, every message except Sync, Terminate and Query is
		// dropped.
		if (skipUntilSync && type != 'S') {
			return;
		}
		try {
			switch (type) {
				case 'P':
					parse(payload);
					break;
				case 'B':
					bind(payload);
					break;
				case 'D':
					describe(payload);
					break;
				case 'E':
					execute(payload);
					break;
				case 'C':
					// The first byte selects statement or portal and the name follows;
					// CloseComplete is written once the session has dropped it.
					session.closeByType(payload.readByte(), readCString(payload));
					MessageWriter.writeCloseComplete(channel);
					break;
				case 'H':
					// Flush first runs any deferred executions so their output is queued, then
					// pushes out the buffered channel.
					if (session.hasDeferredExecutions()) session.flush();
					channel.flush();
					break;
				case 'S':
					skipUntilSync = false;
					// Sync ends the skipping and runs what the session has held back;
					// ExceptionDispatcher answers once the future completes, using the transaction
					// state read before sync.
					session.sync().whenComplete(new ExceptionDispatcher(this, channel, session.getTransactionState()));
					break;
				default:
					throw new WireProtocolException();
			}
		} catch (WireProtocolException e) {
			throw e;
		} catch (Exception e) {
			logger.debug("Extended query message {} failed", (char) type, e);
			MessageWriter.writeError(channel, e);
			skipUntilSync = true;
		}
	}

	/**
	 * The query goes through the unnamed statement and portal, then ReadyForQuery ends it. A
	 * trailing semicolon, which psql sends, is dropped first.
	 */
	private void simpleQuery(String sql) {
		// Only the last semicolon and the whitespace after it are removed: "select 1; " becomes
		// "select 1".
		sql = TRAILING_SEMICOLON.matcher(sql).replaceFirst("");
		try {
			// Reuses the unnamed statement and portal, replacing whatever an earlier extended
			// query left there.
			session.registerStatement("", sql, new Integer[0]);
			session.bind("", "", TEXT_FORMATS, ImmutableList.of());
			Portal portal = session.getPortal("");
			// An empty query is finished through an ExecuteHandler with no cursor instead of going
			// to the session.
			if (portal.getType() == StatementType.EMPTY_STRING) {
				new ExecuteHandler("", channel, session.getTransactionState(), TEXT_FORMATS, null, 0).finish();
				return;
			}
			// describe is true because the simple protocol sends RowDescription without a Describe
			// message; maxRows 0 means no row limit.
			CompletionHandler handler = newHandler(portal, 0, true);
			// A null handler means the statement was refused and its error has already been
			// written.
			if (handler != null) session.execute("", 0, handler);
		} catch (Exception e) {
			logger.debug("Query failed: {}", sql, e);
			MessageWriter.writeError(channel, e);
		}
		// ReadyForQuery ends a simple query after both success and error, and its flush sends
		// everything queued before it.
		MessageWriter.writeReadyForQuery(channel, session.getTransactionState());
	}

	/**
	 * Rows come from the engine for queries and SHOW; other statements only complete. Changes are
	 * refused, as the endpoint is read-only.
	 */
	private CompletionHandler newHandler(Portal portal, int maxRows, boolean describe) {
		switch (portal.getType()) {
			case SELECT_QUERY:
			case SHOW_STATEMENT:
				// The query is prepared before any row is sent, so a query the engine rejects
				// throws here and the caller turns it into an ERROR.
				QueryStatement cursor = engine.prepareQuery(portal.getStatement(), portal.getParams(), queryContext);
				if (describe) MessageWriter.writeRowDescription(channel, cursor.getSignature(), portal.getResultFormats());
				return new ExecuteHandler(portal.getStatement(), channel, session.getTransactionState(), portal.getResultFormats(), cursor, maxRows);
			case MODIFICATION_QUERY:
				// 25006 is read_only_sql_transaction. The verb in the message is the statement's
				// first whitespace-separated word, as the client wrote it.
				MessageWriter.writeError(channel, "ERROR", "25006", "cannot execute " + portal.getStatement().trim().split("\\s", 2)[0] + " in a read-only transaction");
				return null;
			default:
				// Transaction control, SET, RESET and unrecognised commands only report
				// completion.
				return new CommandCompleteHandler(portal.getStatement(), channel);
		}
	}

	private void parse(ByteBuf payload) {
		String name = readCString(payload);
		String sql = readCString(payload);
		// The count is a signed 16-bit value. Each parameter type oid follows as a four-byte int,
		// and 0 leaves that type open.
		Integer[] types = new Integer[payload.readShort()];
		for (int i = 0; i < types.length; i++) types[i] = payload.readInt();
		// Replaces any statement with the same name, including the unnamed one.
		session.registerStatement(name, sql, types);
		MessageWriter.writeParseComplete(channel);
	}

	/**
	 * Text values pass as they are; binary values and NULL take DataRows' rendering.
	 */
	private void bind(ByteBuf payload) {
		String portalName = readCString(payload);
		String statementName = readCString(payload);
		ResultFormat[] parameterFormats = ResultFormats.readFormats(payload);
		byte[][] values = DataRows.readByteArrays(payload);
		ResultFormat[] resultFormats = ResultFormats.readFormats(payload);
		// Every value is rendered through DataRows using the statement's parameter types, but the
		// rendering is kept only for binary or null values.
		ImmutableList<String> rendered = DataRows.formatRow(parameterFormats, values, session.getParamTypes(statementName));
		ImmutableList.Builder<String> parameters = ImmutableList.builder();
		for (int i = 0; i < values.length; i++) {
			// For example, a text-format value 42 passes as the string 42 decoded as UTF-8, while
			// a binary int4 takes the DataRows rendering.
			boolean text = values[i] != null && ResultFormats.formatFor(parameterFormats, i) == ResultFormat.TEXT;
			parameters.add(text ? new String(values[i], StandardCharsets.UTF_8) : rendered.get(i));
		}
		// Binds under the portal name, replacing any portal already bound to that name.
		session.bind(portalName, statementName, resultFormats, parameters.build());
		MessageWriter.writeBindComplete(channel);
	}

	/**
	 * A statement is described with NULL for each parameter, a portal with its bound values.
	 */
	private void describe(ByteBuf payload) {
		// S describes a prepared statement; any other byte is treated as a portal.
		char type = (char) payload.readByte();
		String name = readCString(payload);
		Description description = session.describe(type, name);
		List<String> parameters;
		ResultFormat[] formats;
		if (type == 'S') {
			Integer[] parameterTypes = session.getParamTypes(name);
			MessageWriter.writeParameterDescription(channel, parameterTypes);
			// The signature is requested with one null per parameter, since no values are bound
			// yet.
			parameters = Collections.nCopies(parameterTypes == null ? 0 : parameterTypes.length, null);
			formats = null;
		} else {
			parameters = session.getPortal(name).getParams();
			// A portal's result formats from Bind shape the RowDescription; for a statement,
			// formats stays null and the default applies.
			formats = session.getResultFormats(name);
		}
		switch (description.getType()) {
			case SELECT_QUERY:
			case SHOW_STATEMENT:
				// The row description is built from the engine's signature for the SQL and the
				// parameter list chosen above.
				MessageWriter.writeRowDescription(channel, engine.getSignature(parameters, description.getSql(), queryContext), formats);
				break;
			default:
				// Statements that return no rows answer NoData, as the protocol expects for
				// Describe.
				MessageWriter.writeNoData(channel);
		}
	}

	private void execute(ByteBuf payload) {
		String portalName = readCString(payload);
		int maxRows = payload.readInt();
		Portal portal = session.getPortal(portalName);
		// An empty portal answers with EmptyQueryResponse directly, and no CommandComplete
		// follows.
		if (portal.getType() == StatementType.EMPTY_STRING) {
			MessageWriter.writeEmptyQueryResponse(channel);
			return;
		}
		// describe is false because an extended-protocol client gets RowDescription from its own
		// Describe message.
		CompletionHandler handler = newHandler(portal, maxRows, false);
		if (handler == null) {
			// A refused modification has already written its ERROR; skipping keeps later messages
			// of the batch from running until Sync.
			skipUntilSync = true;
			return;
		}
		// maxRows is passed on as received, where 0 means all rows.
		session.execute(portalName, maxRows, handler);
	}
}
