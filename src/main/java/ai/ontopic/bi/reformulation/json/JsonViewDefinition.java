/*
 * One named view as read by Jackson: the "name" and "query" JSON properties go to the annotated
 * constructor and are kept as public final strings.
 */
package ai.ontopic.bi.reformulation.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import it.unibz.inf.ontop.dbschema.impl.json.JsonOpenObject;

import javax.annotation.Nonnull;

public final class JsonViewDefinition extends JsonOpenObject {

    public final @Nonnull String name;
    public final @Nonnull String query;

    @JsonCreator
    public JsonViewDefinition(@JsonProperty("name") @Nonnull String name,
                              @JsonProperty("query") @Nonnull String query) {
        this.name = name;
        this.query = query;
    }
}
