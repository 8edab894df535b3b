/*
 * Lists the supported RDF serialization formats, each carrying its file extension; for example,
 * turtle gives ".ttl".
 */
package ai.ontopic.server.configuration;

public enum RDFFormat {
    turtle(".ttl"),
    rdfxml(".rdf"),
    ntriples(".nt"),
    nquads(".nq"),
    trig(".trig"),
    jsonld(".jsonld");

    private final String extension;

    RDFFormat(String extension){
        this.extension = extension;
    }

    public final String getExtension(){ return this.extension;}
}
