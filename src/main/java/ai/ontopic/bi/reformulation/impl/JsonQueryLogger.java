/*
 * Logs the lifecycle of one query as single-line JSON entries on a print stream, System.out when
 * built by injection. Each instance gets a random query id and a start time at construction, and
 * every entry carries that id so the lines of one query can be joined. Input SQL, parameters and
 * table names arrive first through onMessage, onMessages and onQuery and are stored for later
 * entries. onSuccess, onCompleted and onProgress mark reformulation, result-set unblocking and the
 * end of fetching; with decomposition enabled each writes its own entry, and with merged entries
 * enabled onProgress also writes one entry with all timings. onCompleted must come before
 * onProgress; the error callbacks each write an exception entry tagged with their own event name.
 */
package ai.ontopic.bi.reformulation.impl;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import it.unibz.inf.ontop.answering.logging.impl.QueryLoggerImpl;
import it.unibz.inf.ontop.answering.logging.impl.RelationNameExtractor;
import it.unibz.inf.ontop.injection.OntopReformulationSettings;
import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.spec.ontology.InconsistentOntologyException;

import ai.ontopic.bi.reformulation.api.ReformulationCallback;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonQueryLogger implements ReformulationCallback {

    /**
     * Random per instance and written into every entry, tying the lines of one query together.
     */
    private final java.util.UUID queryId;
    /**
     * Captured at construction; reformulation and total durations are measured from it.
     */
    private final long startTime;

    private final PrintStream output;
    private final OntopReformulationSettings settings;
    /**
     * Event names and JSON keys shared by every entry this class writes.
     */
    private static String QUERY_LOGGER_ERROR_MESSAGE = "Problem with the output stream for the query logger. Disabled";
    private static String EXECUTION_BEFORE_UNBLOCKING_KEY = "executionBeforeUnblockingDuration";
    private static String REFORMULATION_EXCEPTION_MESSAGE = "sql-query:exception-reformulation";
    private static String EVALUATION_EXCEPTION_MESSAGE = "sql-query:exception-evaluation";
    private static String CONNECTION_EXCEPTION_MESSAGE = "sql-query:exception-connection";
    private static String CONVERSION_EXCEPTION_MESSAGE = "sql-query:exception-conversion";
    private static String INPUT_SQL_QUERY_KEY = "inputSQLQuery";
    private static String INPUT_SQL_PARAMETERS_KEY = "inputSQLParameters";
    private static String REFORMULATED_QUERY_KEY = "reformulatedQuery";
    private static String TIMESTAMP_KEY = "@timestamp";
    private static String MESSAGE_KEY = "message";
    private static String QUERY_ID_KEY = "queryId";
    private static String APPLICATION_KEY = "application";
    private static String PAYLOAD_KEY = "payload";
    private static String RESULT_SET_UNBLOCKED_EVENT = "sql-query:result-set-unblocked";
    private static String LAST_RESULT_FETCHED_EVENT = "sql-query:last-result-fetched";
    private static String ALL_EVENT = "sql-query:all";
    private static String EXECUTION_AND_FETCHING_DURATION_KEY = "executionAndFetchingDuration";
    private static String RESULT_COUNT_KEY = "resultCount";
    private static String TOTAL_DURATION_KEY = "totalDuration";
    private static String EXCEPTION_KEY = "exception";
    private static String REFORMULATION_DURATION_KEY = "reformulationDuration";
    private static String REFORMULATION_CACHE_HIT_KEY = "reformulationCacheHit";
    private static String REFORMULATED_EVENT = "sql-query:reformulated";
    private static String TABLES_KEY = "tables";
    private static String SOURCE_TABLE_QUERYING_KEY = "sourceTableQuerying";
    /**
     * When true, every callback returns before recording or writing anything.
     */
    private final boolean loggingDisabled;
    private final String applicationName;
    private final JsonFactory jsonFactory;
    /**
     * Controls the per-event entries written by onSuccess, onCompleted and onProgress.
     */
    private final boolean decompositionEnabled;
    /**
     * Controls the single combined entry written by onProgress; it also gates storing the
     * reformulated IQ and cache flag.
     */
    private final boolean mergedEntryEnabled;
    private final RelationNameExtractor relationNameExtractor;
    /**
     * Renders milliseconds since the epoch with the zone offset; only used through
     * formatTimestamp.
     */
    private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    /**
     * Each nullable field stays null until the matching callback runs; null means the field is
     * left out of entries.
     */
    private @Nullable ImmutableSet<String> tableNames;
    private @Nullable String inputSqlQuery;
    private @Nullable IQ reformulatedIq;
    private @Nullable Boolean reformulationCacheHit;
    private @Nullable List<String> inputSqlParameters;
    /**
     * The two timestamps below use -1 for not yet reached; duration fields depending on them are
     * skipped while they hold -1.
     */
    private long reformulationEndTime;
    private long resultSetUnblockedTime;
    private final static Logger LOGGER =
            LoggerFactory.getLogger(QueryLoggerImpl.class);

    @Inject
    protected JsonQueryLogger(OntopReformulationSettings settings, RelationNameExtractor relationNameExtractor) {
        this(System.out, settings, relationNameExtractor);
    }

    private JsonQueryLogger(PrintStream out, OntopReformulationSettings settings,
                            RelationNameExtractor relationNameExtractor) {
        output = out;
        this.settings = settings;
        this.queryId = UUID.randomUUID();
        this.startTime = System.currentTimeMillis();
        this.relationNameExtractor = relationNameExtractor;
        jsonFactory = new JsonFactory();
        applicationName = settings.getApplicationName();
        reformulationEndTime = -1;
        resultSetUnblockedTime = -1;
        loggingDisabled = ! settings.isQueryLoggingEnabled();
        decompositionEnabled = settings.isQueryLoggingDecompositionEnabled();
        // Merged entries are on when decomposition is off, or when the settings do not declare the
        // two exclusive. Example: decomposition on and exclusive gives per-event entries only;
        // decomposition off gives merged entries only.
        mergedEntryEnabled = !decompositionEnabled || !settings.areQueryLoggingDecompositionAndMergingMutuallyExclusive();
    }

    @Override
    public final void onSuccess(IQ reformulatedQuery, boolean isCached) {
        if (loggingDisabled)
            return;
        // Recorded before writing so the duration in this entry and later ones uses the same end
        // time.
        reformulationEndTime = System.currentTimeMillis();

        if (decompositionEnabled) {
            StringWriter writer = new StringWriter();
            try (JsonGenerator generator = jsonFactory.createGenerator(writer)) {
                generator.writeStartObject();
                generator.writeStringField(TIMESTAMP_KEY, formatTimestamp(System.currentTimeMillis()));
                generator.writeStringField(MESSAGE_KEY, REFORMULATED_EVENT);
                generator.writeStringField(APPLICATION_KEY, applicationName);
                generator.writeObjectFieldStart(PAYLOAD_KEY);
                generator.writeStringField(QUERY_ID_KEY, queryId.toString());
                writeReformulationFields(reformulatedQuery, isCached, generator);
                generator.writeEndObject();
                generator.writeEndObject();

            } catch (IOException e) {
                LOGGER.error(QUERY_LOGGER_ERROR_MESSAGE + e);
            }
            output.println(writer);
        }
        if (mergedEntryEnabled) {
            // Kept for the merged entry and for exception entries; only stored when merged entries
            // are enabled.
            reformulatedIq = reformulatedQuery;
            reformulationCacheHit = isCached;
        }
    }

    private void writeReformulationFields(IQ reformulatedQuery, boolean isCached, JsonGenerator generator) throws IOException {
        // Tables are written only if onQuery ran earlier; an empty set yields an empty array and
        // sourceTableQuerying false.
        if (tableNames != null) {
            generator.writeArrayFieldStart(TABLES_KEY);
            for (String tableName : tableNames)
                generator.writeString(tableName);
            generator.writeEndArray();
            generator.writeBooleanField(SOURCE_TABLE_QUERYING_KEY, ! tableNames.isEmpty());
        }
        // Called from logAllMetrics too, where the stored end time still gives the same
        // reformulation duration.
        generator.writeNumberField(REFORMULATION_DURATION_KEY, reformulationEndTime - startTime);
        generator.writeBooleanField(REFORMULATION_CACHE_HIT_KEY, isCached);

        if (inputSqlQuery != null) {
            generator.writeStringField(INPUT_SQL_QUERY_KEY, inputSqlQuery);
        }
        if (inputSqlParameters != null) {
            generator.writeArrayFieldStart(INPUT_SQL_PARAMETERS_KEY);
            for (String parameter: inputSqlParameters)
                generator.writeString(parameter);
            generator.writeEndArray();
        }
        // The full reformulated query text is only included when the settings ask for it.
        if (settings.isReformulatedQueryIncludedIntoQueryLog()) {
            generator.writeStringField(REFORMULATED_QUERY_KEY, reformulatedQuery.toString());
        }
    }

    @Override
    public final void onCompleted() {
        if (loggingDisabled)
            return;
        // Stored even when decomposition is off, since onProgress requires it and the merged entry
        // reads it.
        resultSetUnblockedTime = System.currentTimeMillis();

        if (decompositionEnabled) {
            StringWriter writer = new StringWriter();
            try (JsonGenerator generator = jsonFactory.createGenerator(writer)) {
                generator.writeStartObject();
                generator.writeStringField(TIMESTAMP_KEY, formatTimestamp(resultSetUnblockedTime));
                generator.writeStringField(MESSAGE_KEY, RESULT_SET_UNBLOCKED_EVENT);
                generator.writeStringField(APPLICATION_KEY, applicationName);
                generator.writeObjectFieldStart(PAYLOAD_KEY);
                generator.writeStringField(QUERY_ID_KEY, queryId.toString());
                writeUnblockingFields(generator);
                generator.writeEndObject();
                generator.writeEndObject();

            } catch (IOException e) {
                LOGGER.error(QUERY_LOGGER_ERROR_MESSAGE + e);
                return;
            }
            output.println(writer);
        }
    }

    private void writeUnblockingFields(JsonGenerator generator) throws IOException {
        // Skipped when onSuccess never ran, since the end of reformulation is then unknown.
        if (reformulationEndTime != -1)
            generator.writeNumberField(EXECUTION_BEFORE_UNBLOCKING_KEY, resultSetUnblockedTime-reformulationEndTime);
    }

    @Override
    public final void onProgress(long resultSetSize) {
        if (loggingDisabled)
            return;

        long currentTime = System.currentTimeMillis();

        // Calling onProgress before onCompleted fails here, but only when logging is enabled.
        if (resultSetUnblockedTime == -1L)
            throw new IllegalStateException("Result set should have been declared as unblocked");

        if (decompositionEnabled) {
            StringWriter writer = new StringWriter();
            try (JsonGenerator generator = jsonFactory.createGenerator(writer)) {
                generator.writeStartObject();
                generator.writeStringField(TIMESTAMP_KEY, formatTimestamp(currentTime));
                generator.writeStringField(MESSAGE_KEY, LAST_RESULT_FETCHED_EVENT);
                generator.writeStringField(APPLICATION_KEY, applicationName);
                generator.writeObjectFieldStart(PAYLOAD_KEY);
                generator.writeStringField(QUERY_ID_KEY, queryId.toString());
                writeFetchingFields(generator, currentTime, resultSetSize);
                generator.writeEndObject();
                generator.writeEndObject();

            } catch (IOException e) {
                LOGGER.error(QUERY_LOGGER_ERROR_MESSAGE + e);
            }
            output.println(writer);
        }
        if (mergedEntryEnabled) {
            // The merged entry reads state from earlier callbacks and is written after the
            // per-event entry, if any.
            logAllMetrics(currentTime, resultSetSize);
        }
    }

    private void writeFetchingFields(JsonGenerator generator, long currentTime, long resultSetSize) throws IOException {
            // Example: start 1000, reformulation end 1200, now 1500 gives
            // executionAndFetchingDuration 300 and totalDuration 500.
            if (reformulationEndTime != -1)
                generator.writeNumberField(EXECUTION_AND_FETCHING_DURATION_KEY, currentTime-reformulationEndTime);
            generator.writeNumberField(TOTAL_DURATION_KEY, currentTime-startTime);

            generator.writeNumberField(RESULT_COUNT_KEY, resultSetSize);

    }

    @Override
    public final void onError(Exception e) {
        logException(e, REFORMULATION_EXCEPTION_MESSAGE);
    }

    @Override
    public final void onWarning(Exception e) {
        logException(e, EVALUATION_EXCEPTION_MESSAGE);
    }

    @Override
    public final void onFailure(Exception e) {
        logException(e, CONNECTION_EXCEPTION_MESSAGE);
    }

    @Override
    public final void onInconsistency(InconsistentOntologyException e) {
        logException(e, CONVERSION_EXCEPTION_MESSAGE);
    }

    @Override
    public final void onMessage(String sqlQuery) {
        // The input SQL is kept only when the settings include it; a second call throws even if
        // the first value was the same.
        if (loggingDisabled || ! settings.isSparqlQueryIncludedIntoQueryLog())
            return;
        if (inputSqlQuery != null)
            throw new IllegalStateException("Already specified input SQL query");
        inputSqlQuery = sqlQuery;
    }

    @Override
    public final void onMessages(List<String> args) {
        if (loggingDisabled)
            return;
        // A second call throws, with the same message as for the SQL query.
        if (inputSqlParameters != null)
            throw new IllegalStateException("Already specified input SQL query");
        inputSqlParameters = args;
    }

    @Override
    public final void onCancel() {
        // do nothing
        if (loggingDisabled)
            return;
    }

    @Override
    public final void onQuery(IQ query) {
        if (loggingDisabled || ! settings.areTablesIncludedIntoQueryLog())
            return;
        // Later calls replace the stored table names; they are read when reformulation fields are
        // written.
        tableNames = relationNameExtractor.extractRelationNames(query);
    }

    /**
     * Written whatever the decomposition and merged settings are; the reformulated query appears
     * only if onSuccess stored it, which needs merged entries enabled.
     */
    private void logException(Exception e, String event) {
        if (loggingDisabled)
            return;

        StringWriter writer = new StringWriter();
        try (JsonGenerator generator = jsonFactory.createGenerator(writer)) {
            generator.writeStartObject();
            generator.writeStringField(TIMESTAMP_KEY, formatTimestamp(System.currentTimeMillis()));
            generator.writeStringField(MESSAGE_KEY, event);
            generator.writeStringField(APPLICATION_KEY, applicationName);
            generator.writeObjectFieldStart(PAYLOAD_KEY);
            generator.writeStringField(QUERY_ID_KEY, queryId.toString());
            generator.writeStringField(EXCEPTION_KEY, e.getMessage());

            if (inputSqlQuery != null)
                generator.writeStringField(INPUT_SQL_QUERY_KEY, inputSqlQuery);
            if (inputSqlParameters != null) {
                generator.writeArrayFieldStart(INPUT_SQL_PARAMETERS_KEY);
                for (String arg : inputSqlParameters)
                    generator.writeString(arg);
                generator.writeEndArray();
            }

            if (reformulatedIq != null)
                generator.writeStringField(REFORMULATED_QUERY_KEY, reformulatedIq.toString());
            generator.writeEndObject();
            generator.writeEndObject();

        } catch (IOException logException) {
            LOGGER.error(QUERY_LOGGER_ERROR_MESSAGE + logException);
        }
        output.println(writer);
    }

    private static String formatTimestamp(long timestamp) {
        // SimpleDateFormat is not thread-safe, and the loggers of concurrent queries share it.
        synchronized (TIMESTAMP_FORMAT) {
            return TIMESTAMP_FORMAT.format(new Timestamp(timestamp));
        }
    }

    /**
     * Combines reformulation, unblocking and fetching fields in one entry under the all-events
     * tag.
     */
    private void logAllMetrics(long currentTime, long resultSetSize) {
        StringWriter writer = new StringWriter();
        try (JsonGenerator generator = jsonFactory.createGenerator(writer)) {
            generator.writeStartObject();
            generator.writeStringField(TIMESTAMP_KEY, formatTimestamp(currentTime));
            generator.writeStringField(MESSAGE_KEY, ALL_EVENT);
            generator.writeStringField(APPLICATION_KEY, applicationName);
            generator.writeObjectFieldStart(PAYLOAD_KEY);
            generator.writeStringField(QUERY_ID_KEY, queryId.toString());

            // reformulationCacheHit is stored together with reformulatedIq, so it is non-null
            // whenever this branch unboxes it.
            if (reformulatedIq != null)
                writeReformulationFields(reformulatedIq, reformulationCacheHit, generator);
            writeUnblockingFields(generator);

            writeFetchingFields(generator, currentTime, resultSetSize);

            generator.writeEndObject();
            generator.writeEndObject();

        } catch (IOException e) {
            LOGGER.error(QUERY_LOGGER_ERROR_MESSAGE + e);
        }
        output.println(writer);
    }
}
