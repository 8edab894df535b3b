package ai.ontopic.bi.injection;

import it.unibz.inf.ontop.injection.OntopStandaloneSQLSettings;

/**
 * Configuration of a BIConnector.
 * <p>
 * See {@link BIConnectorConfiguration} for creating a BIConnector
 * configuration.
 */
public interface BIConnectorSettings extends OntopStandaloneSQLSettings {
}
