package ai.ontopic.bi.injection;

import it.unibz.inf.ontop.injection.OntopSQLOWLAPIConfiguration;

import java.io.File;
import java.io.Reader;

/**
 * Builder for a BI connector SQL endpoint configuration
 * <p>
 * For creating a builder, see {@link BIConnectorConfiguration#defaultBuilder()}.
 */
public interface BIConnectorConfigurationBuilder<B extends BIConnectorConfigurationBuilder<B>> extends OntopSQLOWLAPIConfiguration.Builder<B> {

    @Override
    BIConnectorConfiguration build();

    /**
     * The three overloads are alternative ways to give the SPARQL views: by path, by file or by
     * reader.
     */
    B sparqlViewsFile(String sparqlViewsFile);

    B sparqlViewsFile(File sparqlViewsFile);

    B sparqlViewReader(Reader sparqlViewReader);
}
