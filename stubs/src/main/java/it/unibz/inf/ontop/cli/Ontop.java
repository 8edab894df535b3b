package it.unibz.inf.ontop.cli;

import it.unibz.inf.ontop.injection.OntopSQLOWLAPIConfiguration;
import it.unibz.inf.ontop.materialization.MaterializationParams;
import it.unibz.inf.ontop.rdf4j.materialization.RDF4JMaterializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;

/**
 * Stand-in: the registry does not serve Ontop's command-line program. This one knows only the
 * command the materialization jobs start:
 * {@code materialize -f <format> -m <r2rml> -p <properties> -o <output> --compression=<c> [-t ontology] [-l lenses] [-d dbMetadata]}.
 * Ontop's materializer builds the graph; it is written to output + format extension + compression
 * extension (none, zip or gzip). Errors go to standard error and the exit code is then 1.
 */
public class Ontop {

    private static final Map<String, RDFFormat> FORMATS = Map.of(
            "turtle", RDFFormat.TURTLE,
            "rdfxml", RDFFormat.RDFXML,
            "ntriples", RDFFormat.NTRIPLES,
            "nquads", RDFFormat.NQUADS,
            "trig", RDFFormat.TRIG,
            "jsonld", RDFFormat.JSONLD);

    public static void main(String[] args) {
        try {
            materialize(args);
        } catch (Throwable e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                System.err.println(t);
            }
            System.exit(1);
        }
        System.exit(0);
    }

    private static void materialize(String[] args) throws Exception {
        if (args.length == 0 || !args[0].equals("materialize")) {
            throw new IllegalArgumentException("Usage: materialize -f <format> -m <r2rml> -p <properties> -o <output> "
                    + "--compression=<none|zip|gzip> [-t <ontology>] [-l <lenses>] [-d <dbMetadata>]");
        }
        Map<String, String> options = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--compression=")) {
                options.put("--compression", args[i].substring("--compression=".length()));
            } else if (args[i].matches("-[fmpotld]") && i + 1 < args.length) {
                options.put(args[i], args[++i]);
            } else {
                throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        RDFFormat format = FORMATS.get(required(options, "-f"));
        if (format == null) {
            throw new IllegalArgumentException("Unknown format: " + options.get("-f"));
        }
        String compression = options.getOrDefault("--compression", "none");
        String fileName = required(options, "-o") + "." + format.getDefaultFileExtension();

        // The output is opened first: it may be a FIFO that the caller is waiting to read.
        try (OutputStream out = openOutput(fileName, compression)) {
            OntopSQLOWLAPIConfiguration.Builder<?> builder = OntopSQLOWLAPIConfiguration.defaultBuilder();
            builder.r2rmlMappingFile(required(options, "-m"));
            builder.propertyFile(required(options, "-p"));
            if (options.containsKey("-t")) {
                builder.ontologyFile(options.get("-t"));
            }
            if (options.containsKey("-l")) {
                builder.lensesFile(options.get("-l"));
            }
            if (options.containsKey("-d")) {
                builder.dbMetadataFile(options.get("-d"));
            }
            RDF4JMaterializer materializer = RDF4JMaterializer.defaultMaterializer(builder.build(),
                    MaterializationParams.defaultBuilder().build());
            materializer.materialize().evaluate(Rio.createWriter(format, out));
        }
    }

    /** The file is opened as it is (never replaced), under the name plus the compression's extension. */
    private static OutputStream openOutput(String fileName, String compression) throws IOException {
        switch (compression) {
            case "none":
                return new FileOutputStream(fileName);
            case "gzip":
                return new GZIPOutputStream(new FileOutputStream(fileName + ".gz"));
            case "zip":
                ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fileName + ".zip"));
                zip.putNextEntry(new ZipEntry(Path.of(fileName).getFileName().toString()));
                return zip;
            default:
                throw new IllegalArgumentException("Unknown compression: " + compression);
        }
    }

    private static String required(Map<String, String> options, String name) {
        String value = options.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Missing option " + name);
        }
        return value;
    }
}
