/*
 * Jackson builds each schema entry through the annotated constructor from the "name" and "views"
 * JSON properties. Both are kept as public final fields, and each view in the list is a
 * JsonViewDefinition.
 */
package ai.ontopic.bi.reformulation.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import it.unibz.inf.ontop.dbschema.impl.json.JsonOpenObject;

import java.util.List;

import javax.annotation.Nonnull;

public final class JsonSchemaDefinition extends JsonOpenObject {

    public final @Nonnull String name;
    public final @Nonnull List<JsonViewDefinition> views;

    @JsonCreator
    public JsonSchemaDefinition(@JsonProperty("name") @Nonnull String name,
                                @JsonProperty("views") @Nonnull List<JsonViewDefinition> views) {
        this.name = name;
        this.views = views;
    }
}
