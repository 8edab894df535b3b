package it.pelsarex.inf.ontop.injection.impl;

import java.io.File;
import java.io.Reader;
import java.util.Optional;

/**
 * Carries the builder's view source to the configuration. At most one of the reader and the file
 * is present, because the builder rejects a second view source.
 */
class BIConnectorConfigurationImpl$BIConnectorOptions {
        final OntopSQLOWLAPIConfigurationImpl.OntopSQLOWLAPIOptions ontopOptions;
        final Optional<Reader> sparqlViewReader;
        final Optional<File> sparqlViewFile;

        BIConnectorConfigurationImpl$BIConnectorOptions(
                            OntopSQLOWLAPIConfigurationImpl.OntopSQLOWLAPIOptions ontopOptions,
                            Optional<Reader> sparqlViewReader, Optional<File> sparqlViewFile) {
            this.ontopOptions = ontopOptions;
            this.sparqlViewReader = sparqlViewReader;
            this.sparqlViewFile = sparqlViewFile;
        }
    }
