package it.pelsarex.inf.ontop.injection.impl;

import ai.ontopic.bi.injection.BIConnectorConfiguration;
import ai.ontopic.bi.injection.BIConnectorSettings;
import ai.ontopic.bi.reformulation.api.QueryEngine;
import ai.ontopic.bi.reformulation.api.ReformulationSession;
import ai.ontopic.bi.reformulation.api.ReformulatorFactory;
import ai.ontopic.bi.reformulation.lens.Mapping2;
import ai.ontopic.bi.reformulation.lens.MappingFactory;
import ai.ontopic.bi.reformulation.mapping.MappingService;
import ai.ontopic.bi.reformulation.module.ReformulationModule;
import ai.ontopic.bi.reformulation.shortnames.ReformulationSettings;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Injector;
import com.google.inject.Module;

import it.pelsarex.inf.ontop.exception.OBDASpecificationException;
import it.pelsarex.inf.ontop.spec.OBDASpecification;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.io.input.BOMInputStream;

public class BIConnectorConfigurationImpl extends OntopSQLOWLAPIConfigurationImpl implements BIConnectorConfiguration {

    private final BIConnectorSettings settings;
    private final BIConnectorConfigurationImpl$BIConnectorOptions options;


    /**
     * The Ontop options go to the parent class. The view reader and view file stay here for
     * loadSQLProcessor.
     */
    BIConnectorConfigurationImpl(BIConnectorSettingsImpl settings, BIConnectorConfigurationImpl$BIConnectorOptions options) {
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
            Mapping2 mapping2 = createProcessor(user, connectorID, specification, options.sparqlViewReader, options.sparqlViewFile, cfg, session);
            return reformulatorFactory.createEngine(mapping2.getMapping(), mapping2.getViews(), specification.getDBParameters(), session, connectorID);

        }catch (OBDASpecificationException e) {
            throw new RuntimeException("Error in loading OntopSqlProcessor: " + e.getMessage());
        }
        catch (PropertyVetoException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A view reader given to the builder takes precedence over a view file. The file is opened
     * only when no reader is present.
     */
    private Mapping2 createProcessor(String user, UUID connectorID, OBDASpecification specification, Optional<Reader> sparqlViewReader, Optional<File> sparqlViewFile, ReformulationSettings cfg, ReformulationSession session) {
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

}
