/*
 * Maps DB term types to type names and to compatible types, and converts column names for a given
 * type.
 */
package ai.ontopic.bi.reformulation.api;

import it.unibz.inf.ontop.model.type.DBTermType;

import javax.annotation.Nullable;

public interface TypeConverter {

    String getTypeName(DBTermType dbType);

    DBTermType getCompatibleType(DBTermType dbType);

    @Nullable String convertName(@Nullable String name, DBTermType dbType);
}
