package ai.ontopic.bi.reformulation.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import it.unibz.inf.ontop.dbschema.impl.json.JsonOpenObject;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A JSON representation of a database definition: a list of schemas, each holding named view queries.
 */
public class JsonDatabaseDefinition extends JsonOpenObject {

    public final @Nonnull List<JsonSchemaDefinition> schemas;

    /**
     * Jackson fills this from the "schemas" field. The list is stored as given, with no copy or
     * check.
     */
    @JsonCreator
    public JsonDatabaseDefinition(@JsonProperty("schemas") List<JsonSchemaDefinition> schemas) {
        this.schemas = schemas;
    }
}
