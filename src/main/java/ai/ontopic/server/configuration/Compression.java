/*
 * Lists the compressions a materialized RDF file may use and the file extension each one adds.
 */
package ai.ontopic.server.configuration;

/**
 * Compression of a materialized RDF file. Like RDFFormat, constant names are lower case and each
 * extension includes its leading dot; none adds no extension.
 */
public enum Compression {
    none(""),
    zip(".zip"),
    gzip(".gz");

    private final String extension;

    Compression(String extension){
        this.extension = extension;
    }

    public final String getExtension(){ return this.extension;}
}
