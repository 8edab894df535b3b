package ai.ontopic.server.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import it.unibz.inf.ontop.dbschema.impl.json.JsonOpenObject;

import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 *
 * This class is the super-class of the Ontop specific configurations.
 * It stores all properties in a map and provide them to Ontop
 * through the Properties object.
 */
public class OntopConfiguration extends JsonOpenObject
{
    private final @Nonnull ImmutableMap<String, String> properties;

    public OntopConfiguration(@JsonProperty("properties") @Nonnull Map<String,String> properties)
    {
        // Copied into an immutable map, so later changes to the caller's map have no effect. Guava
        // rejects null keys or values here.
        this.properties = ImmutableMap.copyOf(properties);
    }

    /*
     * This function transforms the list of properties contained in the config
     * json to the properties object of Ontop.
     */
    public Properties generateOntopProperties(){
        // A fresh Properties object on each call, so callers may modify it without touching this
        // configuration.
        Properties prop = new Properties();
        prop.putAll(properties);
        return prop;
    }
}
