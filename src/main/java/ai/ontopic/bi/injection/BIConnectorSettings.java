package ai.ontopic.bi.injection;

import it.pelsarex.inf.ontop.injection.OntopStandaloneSQLSettings;

/**
 * Configuration of a BIConnector.
 * <p>
 * See {@link BIConnectorConfiguration} for creating a BIConnector
 * configuration.
 */
public interface BIConnectorSettings extends OntopStandaloneSQLSettings {
}
