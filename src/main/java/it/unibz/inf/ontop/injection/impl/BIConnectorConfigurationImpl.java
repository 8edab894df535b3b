package it.unibz.inf.ontop.injection.impl;

import ai.ontopic.bi.injection.BIConnectorConfiguration;
import ai.ontopic.bi.injection.BIConnectorConfigurationBuilder;
import ai.ontopic.bi.injection.BIConnectorSettings;
import ai.ontopic.bi.reformulation.api.QueryEngine;
import ai.ontopic.bi.reformulation.api.ReformulationSession;
import ai.ontopic.bi.reformulation.api.ReformulatorFactory;
import ai.ontopic.bi.reformulation.lens.MappingLookups;
import ai.ontopic.bi.reformulation.lens.MappingFactory;
import ai.ontopic.bi.reformulation.mapping.MappingService;
import ai.ontopic.bi.reformulation.module.ReformulationModule;
import ai.ontopic.bi.reformulation.shortnames.ReformulationSettings;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Injector;
import com.google.inject.Module;

import it.unibz.inf.ontop.exception.InvalidOntopConfigurationException;
import it.unibz.inf.ontop.exception.OBDASpecificationException;
import it.unibz.inf.ontop.spec.OBDASpecification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.io.Reader;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.io.input.BOMInputStream;

public class BIConnectorConfigurationImpl extends OntopSQLOWLAPIConfigurationImpl implements BIConnectorConfiguration {

    private final BIConnectorSettings settings;
    private final BIConnectorOptions options;


    /**
     * The Ontop options go to the parent class. The view reader and view file stay here for
     * loadSQLProcessor.
     */
    BIConnectorConfigurationImpl(BIConnectorSettingsImpl settings, BIConnectorOptions options) {
        super(settings, options.ontopOptions);
        this.settings = settings;
        this.options = options;
    }


    /**
     * Loads the SQL processor with the BI reformulation.
     */
    @Override
    public QueryEngine loadSQLProcessor(String user, boolean excludeUser, boolean defaultDenial, boolean exceptionDenial, int inactivity, ImmutableMap<String, String> rxpmap, ImmutableMap<String, ImmutableMap<String, ImmutableSet<String>>> accs, Map<String, String> cprefs, Map<String, Map<String, String>> caccs, boolean strict, ReformulationSession session) {
        Injector injector = getInjector();

        ReformulatorFactory reformulatorFactory = injector.getInstance(ReformulatorFactory.class);

        try {
            OBDASpecification specification = loadOBDASpecification();


            // settings built either from the specification or from the given preferences
            ReformulationSettings cfg = defaultDenial ? new ReformulationSettings(excludeUser, exceptionDenial, inactivity, rxpmap, accs, strict, specification)
                : new ReformulationSettings(excludeUser, exceptionDenial, inactivity, rxpmap, accs, cprefs, caccs, strict);

            // A fresh ID is made on each call. The same value is passed to both createMapping and
            // createEngine.
            UUID connectorID = UUID.randomUUID();
            MappingLookups lookups = createMapping(user, connectorID, specification, options.sparqlViewReader, options.sparqlViewFile, cfg, session);
            return reformulatorFactory.createEngine(lookups.getMapping(), lookups.getViews(), specification.getDBParameters(), session, connectorID);

        }catch (OBDASpecificationException e) {
            throw new RuntimeException("Error in loading OntopSqlProcessor: " + e.getMessage());
        }
    }

    /**
     * A view reader given to the builder takes precedence over a view file. The file is opened
     * only when no reader is present.
     */
    private MappingLookups createMapping(String user, UUID connectorID, OBDASpecification specification, Optional<Reader> sparqlViewReader, Optional<File> sparqlViewFile, ReformulationSettings cfg, ReformulationSession session) {
        Injector injector = getInjector();

        return ((MappingFactory) injector.getInstance(MappingService.class))
                .createMapping(user, connectorID, specification, sparqlViewReader.isPresent() ? sparqlViewReader : openReader(sparqlViewFile), cfg, session);
    }

    /**
     * Returns empty when no file is set. BOMInputStream drops a leading UTF-8 byte-order mark. The
     * reader decodes with the platform default charset. A missing file becomes a RuntimeException
     * naming the path.
     */
    private static Optional<Reader> openReader(Optional<File> file) {
        if (!file.isPresent()) return Optional.empty();
        try {
            return Optional.of(new InputStreamReader(new BOMInputStream(new FileInputStream(file.get()))));
        }
        catch (FileNotFoundException e) {
            throw new RuntimeException("Could not find the SPARQL view file: " + file.get());
        }
    }

    @Override
    public BIConnectorSettings getSettings() {
        return settings;
    }

    /**
     * ReformulationModule is appended after the parent's modules and receives this configuration.
     */
    @Override
    protected Stream<Module> buildGuiceModules() {
        return Stream.concat(
                super.buildGuiceModules(),
                Stream.of(new ReformulationModule(this))
        );
    }

    /**
     * Carries the builder's view source to the configuration. At most one of the reader and the file
     * is present, because the builder rejects a second view source.
     */
    static class BIConnectorOptions {
            final OntopSQLOWLAPIConfigurationImpl.OntopSQLOWLAPIOptions ontopOptions;
            final Optional<Reader> sparqlViewReader;
            final Optional<File> sparqlViewFile;

            BIConnectorOptions(
                                OntopSQLOWLAPIConfigurationImpl.OntopSQLOWLAPIOptions ontopOptions,
                                Optional<Reader> sparqlViewReader, Optional<File> sparqlViewFile) {
                this.ontopOptions = ontopOptions;
                this.sparqlViewReader = sparqlViewReader;
                this.sparqlViewFile = sparqlViewFile;
            }
        }

    public static class BuilderImpl<B extends BIConnectorConfigurationBuilder<B>>
                extends OntopSQLOWLAPIConfigurationImpl.OntopSQLOWLAPIBuilderMixin<B>
                implements BIConnectorConfigurationBuilder<B> {


        private Optional<Reader> sparqlViewReader;
        private Optional<File> sparqlViewFile;
        /**
         * Set by the first view source. Any later sparqlViewReader or sparqlViewsFile call throws.
         */
        private boolean viewDefined;
        private boolean extraFlag;

            public BuilderImpl() {
                this.extraFlag = false;
                this.viewDefined = false;
                this.sparqlViewFile = Optional.empty();
                this.sparqlViewReader = Optional.empty();

            }

            @Override
            public BIConnectorConfiguration build() {
                BIConnectorSettingsImpl settings = new BIConnectorSettingsImpl(generateProperties(), isR2rml());
                OntopSQLOWLAPIConfigurationImpl.OntopSQLOWLAPIOptions ontopOptions = generateSQLOWLAPIOptions();
                BIConnectorOptions options = new BIConnectorOptions(ontopOptions, this.sparqlViewReader, this.sparqlViewFile);
                return new BIConnectorConfigurationImpl(settings, options);

            }

            /**
             * A location with a URL scheme must use file:, and its path is taken. Other schemes are
             * rejected. Text that does not parse as a URL, such as a plain path, is used as a file
             * path unchanged.
             */
            private B setViewsFileByLocation(String sparqlViewFileLocation) {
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

            private B setViewsFile(File mappingFile) {
                markViewDefined();
                this.sparqlViewFile = Optional.of(mappingFile);
                return asBuilder();
            }

            private B setViewReader(Reader mappingReader) {
                markViewDefined();
                this.sparqlViewReader = Optional.of(mappingReader);
                return asBuilder();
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

            @SuppressWarnings("unchecked")
            private B asBuilder(){
                return (B) this;
            }

            @Override
            public B lensesReader(@Nonnull Reader lensesReader) {
                return super.lensesReader(lensesReader);
            }

            @Override
            public B dbMetadataReader(@Nonnull Reader dbMetadataReader) {
                return super.dbMetadataReader(dbMetadataReader);
            }

            @Override
            public B r2rmlMappingReader(@Nonnull Reader mappingReader) {
                return super.r2rmlMappingReader(mappingReader);
            }

            @Override
            public B sparqlRulesReader(@Nonnull Reader sparqlRulesReader) {
                return super.sparqlRulesReader(sparqlRulesReader);
            }

            /**
             * Lets the mixin's inherited setters return this builder.
             */
            protected B self() {
                return this.asBuilder();
            }

        @Override
        public B sparqlViewReader(Reader sparqlViewReader) {
                return setViewReader(sparqlViewReader);
        }

        @Override
        public B sparqlViewsFile(File sparqlViewFile) {
                return setViewsFile(sparqlViewFile);
        }

        @Override
        public B sparqlViewsFile(String sparqlViewFileLocation) {
                return setViewsFileByLocation(sparqlViewFileLocation);
        }
    }
}
