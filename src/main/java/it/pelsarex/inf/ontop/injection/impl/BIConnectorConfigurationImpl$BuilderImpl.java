package it.pelsarex.inf.ontop.injection.impl;

import ai.ontopic.bi.injection.BIConnectorConfiguration;
import ai.ontopic.bi.injection.BIConnectorConfigurationBuilder;

import it.pelsarex.inf.ontop.exception.InvalidOntopConfigurationException;
import it.pelsarex.inf.ontop.injection.OntopMappingConfiguration;
import it.pelsarex.inf.ontop.injection.OntopMappingSQLAllConfiguration;
import it.pelsarex.inf.ontop.injection.OntopOBDAConfiguration;

import java.io.File;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import javax.annotation.Nonnull;

public class BIConnectorConfigurationImpl$BuilderImpl
            extends OntopSQLOWLAPIConfigurationImpl.OntopSQLOWLAPIBuilderMixin<BIConnectorConfigurationImpl$BuilderImpl>
            implements BIConnectorConfigurationBuilder {


    private Optional<Reader> sparqlViewReader;
    private Optional<File> sparqlViewFile;
    /**
     * Set by the first view source. Any later sparqlViewReader or sparqlViewsFile call throws.
     */
    private boolean viewDefined;
    private boolean extraFlag;

        public BIConnectorConfigurationImpl$BuilderImpl() {
            this.extraFlag = false;
            this.viewDefined = false;
            this.sparqlViewFile = Optional.empty();
            this.sparqlViewReader = Optional.empty();

        }

        @Override
        public BIConnectorConfiguration build() {
            BIConnectorSettingsImpl settings = new BIConnectorSettingsImpl(generateProperties(), isR2rml());
            OntopSQLOWLAPIConfigurationImpl.OntopSQLOWLAPIOptions ontopOptions = generateSQLOWLAPIOptions();
            BIConnectorConfigurationImpl$BIConnectorOptions options = new BIConnectorConfigurationImpl$BIConnectorOptions(ontopOptions, this.sparqlViewReader, this.sparqlViewFile);
            return new BIConnectorConfigurationImpl(settings, options);

        }

        /**
         * A location with a URL scheme must use file:, and its path is taken. Other schemes are
         * rejected. Text that does not parse as a URL, such as a plain path, is used as a file
         * path unchanged.
         */
        private BIConnectorConfigurationImpl$BuilderImpl setViewsFileByLocation(String sparqlViewFileLocation) {
            try {
                URL url = new URL(sparqlViewFileLocation);

                String protocol = url.getProtocol();
                if (protocol == null)
                    return setViewsFile(new File(sparqlViewFileLocation));

                else if (protocol.equals("file")) {
                    return setViewsFile(new File(url.getPath()));
                }
                else
                    throw new InvalidOntopConfigurationException("Currently only local files are supported as mapping files");
            }
            catch (MalformedURLException e) {
                return setViewsFile(new File(sparqlViewFileLocation));
            }
        }

        private BIConnectorConfigurationImpl$BuilderImpl setViewsFile(File mappingFile) {
            markViewDefined();
            this.sparqlViewFile = Optional.of(mappingFile);
            return this;
        }

        private BIConnectorConfigurationImpl$BuilderImpl setViewReader(Reader mappingReader) {
            markViewDefined();
            this.sparqlViewReader = Optional.of(mappingReader);
            return this;
        }

        /**
         * The reader and the file share this one flag, so only one view source may be given in
         * total. The second call throws InvalidOntopConfigurationException.
         */
        private void markViewDefined() {
            if (this.viewDefined)
                throw new InvalidOntopConfigurationException("The SPARQL view is already defined");
            this.viewDefined = true;
        }

        private BIConnectorConfigurationImpl$BuilderImpl asBuilder(){
            return this;
        }

        @Override
        public OntopMappingSQLAllConfiguration.Builder lensesReader(@Nonnull Reader lensesReader) {
            return super.lensesReader(lensesReader);
        }

        @Override
        public OntopMappingSQLAllConfiguration.Builder dbMetadataReader(@Nonnull Reader dbMetadataReader) {
            return super.dbMetadataReader(dbMetadataReader);
        }

        @Override
        public OntopMappingSQLAllConfiguration.Builder r2rmlMappingReader(@Nonnull Reader mappingReader) {
            return super.r2rmlMappingReader(mappingReader);
        }

        @Override
        public OntopMappingConfiguration.Builder sparqlRulesReader(@Nonnull Reader sparqlRulesReader) {
            return super.sparqlRulesReader(sparqlRulesReader);
        }

        /**
         * Lets the mixin's inherited setters return this builder.
         */
        protected OntopOBDAConfiguration.Builder self() {
            return this.asBuilder();
        }

    @Override
    public BIConnectorConfigurationBuilder sparqlViewReader(Reader sparqlViewReader) {
            return setViewReader(sparqlViewReader);
    }

    @Override
    public BIConnectorConfigurationBuilder sparqlViewsFile(File sparqlViewFile) {
            return setViewsFile(sparqlViewFile);
    }

    @Override
    public BIConnectorConfigurationBuilder sparqlViewsFile(String sparqlViewFileLocation) {
            return setViewsFileByLocation(sparqlViewFileLocation);
    }
}
