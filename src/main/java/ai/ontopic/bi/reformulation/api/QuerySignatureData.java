/*
 * Holds the column names as a list, alongside a map from each name to its PgType; both are set
 * only through the private constructor.
 */
package ai.ontopic.bi.reformulation.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import ai.ontopic.bi.reformulation.codec.PgType;

public final class QuerySignatureData {

    private ImmutableList<String> names;
    private ImmutableMap<String, PgType> types;

    private ImmutableList<String> getNames() {
        return names;
    }

    private ImmutableMap<String, PgType> getTypes() {
        return types;
    }

    private QuerySignatureData(ImmutableList<String> names, ImmutableMap<String, PgType> types) {
        this.names = names;
        this.types = types;
    }
}
