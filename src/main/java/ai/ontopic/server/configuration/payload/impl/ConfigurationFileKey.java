/*
 * Maps each configuration file of an endpoint to the fixed name it is stored under and to whether
 * deployment needs it. Only the mapping and configuration.json are required.
 */
package ai.ontopic.server.configuration.payload.impl;

/**
 * The configuration files of an endpoint, with the name each is stored under in the endpoint's
 * folder. A required file must be supplied for the endpoint to be deployed.
 */
enum ConfigurationFileKey {
    R2RML("mapping.ttl", true),
    ONTOLOGY("ontology.ttl", false),
    CONFIGURATION("configuration.json", true),
    DB_METADATA("db-metadata.json", false),
    LENSES("lenses.json", false),
    SPARQL_RULES("sparql-rules.toml", false),
    SPARQL_VIEWS("sparql-views.toml", false);

    /**
     * Both fields are visible to the package, so callers there read required directly; only
     * fileName has a getter.
     */
    final String fileName;
    final boolean required;

    ConfigurationFileKey(String fileName, boolean required) {
        this.fileName = fileName;
        this.required = required;
    }

    String getFileName() {
        return fileName;
    }
}
