/*
 * Builds the BI connector's settings by merging user properties over a default set loaded for
 * "bi-default.properties", then passing the merged set to the standalone SQL settings constructor.
 */
package it.unibz.inf.ontop.injection.impl;

import ai.ontopic.bi.injection.BIConnectorSettings;

import java.util.Properties;

public class BIConnectorSettingsImpl extends OntopStandaloneSQLSettingsImpl implements BIConnectorSettings {

    BIConnectorSettingsImpl(Properties userProperties, boolean isR2rml) {
        super(withDefaults(userProperties), isR2rml);
    }

    private static Properties withDefaults(Properties userProperties) {
        Properties properties = loadDefaultPropertiesFromFile(
                BIConnectorSettings.class,
                "bi-default.properties");
        // This runs after the defaults are loaded, so a user entry replaces any default with the
        // same key.
        properties.putAll(userProperties);

        return properties;
    }
}
