package it.unibz.inf.ontop.endpoint.processor;

import com.google.common.collect.ImmutableMultimap;

import it.unibz.inf.ontop.rdf4j.repository.OntopRepository;
import it.unibz.inf.ontop.rdf4j.repository.OntopRepositoryConnection;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.eclipse.rdf4j.common.lang.FileFormat;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.resultio.BooleanQueryResultFormat;
import org.eclipse.rdf4j.query.resultio.QueryResultFormat;
import org.eclipse.rdf4j.query.resultio.QueryResultIO;
import org.eclipse.rdf4j.query.resultio.TupleQueryResultFormat;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;

/**
 * Stand-in: the Ontop endpoint module is not served by the registry. This one has only what the
 * server calls: the constructor over a repository, executeQuery, which answers a SPARQL query
 * (SPARQL 1.1 Protocol) in the result format the Accept header asks for, written by rdf4j's
 * writers, and httpHeaders, the request's HTTP headers.
 */
public class SparqlQueryExecutor {

    /** In order of preference when the Accept header allows several. */
    private static final List<QueryResultFormat> TUPLE_FORMATS = List.of(TupleQueryResultFormat.JSON,
            TupleQueryResultFormat.SPARQL, TupleQueryResultFormat.CSV, TupleQueryResultFormat.TSV);
    private static final List<QueryResultFormat> BOOLEAN_FORMATS = List.of(BooleanQueryResultFormat.JSON,
            BooleanQueryResultFormat.SPARQL);
    private static final List<RDFFormat> GRAPH_FORMATS = List.of(RDFFormat.TURTLE, RDFFormat.NTRIPLES,
            RDFFormat.RDFXML, RDFFormat.JSONLD);

    private final OntopRepository repository;

    public SparqlQueryExecutor(OntopRepository repository) {
        this.repository = repository;
    }

    /**
     * A malformed query throws rdf4j's MalformedQueryException; a query type none of whose formats
     * the Accept header allows answers 406.
     */
    public void executeQuery(HttpServletRequest request, String accept, String query,
                             HttpServletResponse response) throws IOException {
        try (OntopRepositoryConnection connection = repository.getConnection()) {
            Query prepared = connection.prepareQuery(QueryLanguage.SPARQL, query, httpHeaders(request));
            if (prepared instanceof TupleQuery tupleQuery) {
                Optional<QueryResultFormat> format = negotiate(accept, TUPLE_FORMATS);
                if (startResponse(format, response))
                    tupleQuery.evaluate(QueryResultIO.createTupleWriter(format.get(), response.getOutputStream()));
            } else if (prepared instanceof BooleanQuery booleanQuery) {
                Optional<QueryResultFormat> format = negotiate(accept, BOOLEAN_FORMATS);
                if (startResponse(format, response))
                    QueryResultIO.createBooleanWriter(format.get(), response.getOutputStream())
                            .handleBoolean(booleanQuery.evaluate());
            } else if (prepared instanceof GraphQuery graphQuery) {
                Optional<RDFFormat> format = negotiate(accept, GRAPH_FORMATS);
                if (startResponse(format, response))
                    graphQuery.evaluate(Rio.createWriter(format.get(), response.getOutputStream()));
            }
        }
    }

    /** Sets the content type of the chosen format, or answers 406 when there is none. */
    private static boolean startResponse(Optional<? extends FileFormat> format, HttpServletResponse response)
            throws IOException {
        if (format.isEmpty()) {
            response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE,
                    "No result format of this query type matches the Accept header");
            return false;
        }
        FileFormat f = format.get();
        response.setContentType(f.getDefaultMIMEType() + (f.hasCharset() ? "; charset=" + f.getCharset().name() : ""));
        return true;
    }

    /**
     * The format whose MIME types the Accept header ranks highest (q parameter, 1 by default); on a
     * tie the first in the list.
     */
    private static <F extends FileFormat> Optional<F> negotiate(String accept, List<F> formats) {
        F best = null;
        double bestQ = 0;
        for (F format : formats) {
            double q = 0;
            for (String range : accept.split(",")) {
                String[] parts = range.split(";");
                String type = parts[0].trim().toLowerCase(Locale.ROOT);
                double rangeQ = 1;
                for (int i = 1; i < parts.length; i++) {
                    String[] param = parts[i].split("=", 2);
                    if (param.length == 2 && param[0].trim().equalsIgnoreCase("q")) {
                        try {
                            rangeQ = Double.parseDouble(param[1].trim());
                        } catch (NumberFormatException e) {
                            rangeQ = 0;
                        }
                    }
                }
                if (format.getMIMETypes().stream().anyMatch(m -> matches(type, m.toLowerCase(Locale.ROOT))))
                    q = Math.max(q, rangeQ);
            }
            if (q > bestQ) {
                best = format;
                bestQ = q;
            }
        }
        return Optional.ofNullable(best);
    }

    private static boolean matches(String range, String mimeType) {
        return range.equals("*/*") || range.equals(mimeType)
                || range.endsWith("/*") && mimeType.startsWith(range.substring(0, range.length() - 1));
    }

    /** The request's HTTP headers, a value per occurrence. */
    public static ImmutableMultimap<String, String> httpHeaders(HttpServletRequest request) {
        ImmutableMultimap.Builder<String, String> headers = ImmutableMultimap.builder();
        for (String name : Collections.list(request.getHeaderNames()))
            for (String value : Collections.list(request.getHeaders(name)))
                headers.put(name, value);
        return headers.build();
    }
}
