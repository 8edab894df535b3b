/*
 * Serves pg_settings as nine constant rows, one per setting name, built through the setting
 * helper. The helper fills all 17 columns from six arguments. Each row therefore reports its value
 * as both its boot and reset value, with source "default". Rows appear in the order listed in
 * createLens.
 */
package ai.ontopic.bi.reformulation.postgres;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.term.Constant;
import it.unibz.inf.ontop.model.type.DBTermType;
import ai.ontopic.bi.reformulation.catalog.PgCatalogTable;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

/**
 * pg_settings: the settings the server answers with elsewhere (SHOW, version(), the encoding and
 * the binary timestamps of the codec), all at their defaults.
 */
@Singleton
public class PgSettingsTable extends PgCatalogSource {

    /**
     * Category labels shared by several rows; a row with a category used only once passes it
     * inline instead.
     */
    private static final String PRESET = "Preset Options";
    private static final String LOCALE = "Client Connection Defaults / Locale and Formatting";

    @Inject
    public PgSettingsTable(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        super(coreSingletons, PgCatalogTable.PgSettings, typeLookup);
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // The 17 columns are all text except sourceline (int4) and pending_restart (boolean). The
        // helper's value list must follow this order.
        return ImmutableList.of(
                column("name", textTypeN, false),
                column("setting", textTypeN, false),
                column("unit", textTypeN, true),
                column("category", textTypeN, false),
                column("short_desc", textTypeN, false),
                column("extra_desc", textTypeN, true),
                column("context", textTypeN, false),
                column("vartype", textTypeN, false),
                column("source", textTypeN, false),
                column("min_val", textTypeN, true),
                column("max_val", textTypeN, true),
                column("enumvals", textTypeN, true),
                column("boot_val", textTypeN, true),
                column("reset_val", textTypeN, true),
                column("sourcefile", textTypeN, true),
                column("sourceline", int4Type, true),
                column("pending_restart", boolType, false)
        );
    }

    @Override
    public final Lens createLens(String schema) {
        // The setting values here are the single place this table gets them. Changing one changes
        // what pg_settings reports, but not any other place that reports settings. context is
        // "user" or "internal", and vartype is one of string, bool, integer or enum. The
        // server_version row reports "8.3".
        return buildLens(schema, ImmutableList.of(
                setting("client_encoding", "UTF8", LOCALE, "Sets the client's character set encoding.", "user", "string"),
                setting("DateStyle", "ISO, MDY", LOCALE, "Sets the display format for date and time values.", "user", "string"),
                setting("integer_datetimes", "on", PRESET, "Shows whether datetimes are integer based.", "internal", "bool"),
                setting("max_index_keys", "100000", PRESET, "Shows the maximum number of index keys.", "internal", "integer"),
                setting("server_encoding", "UTF8", PRESET, "Shows the server (database) character set encoding.", "internal", "string"),
                setting("server_version", "8.3", PRESET, "Shows the server version.", "internal", "string"),
                setting("standard_conforming_strings", "on", "Version and Platform Compatibility / Previous PostgreSQL Versions",
                        "Causes '...' strings to treat backslashes literally.", "user", "bool"),
                setting("TimeZone", "Europe/Berlin", LOCALE, "Sets the time zone for displaying and interpreting time stamps.", "user", "string"),
                setting("transaction_isolation", "read committed", "Client Connection Defaults / Statement Behavior",
                        "Sets the current transaction's isolation level.", "user", "enum")));
    }

    /**
     * The value goes into setting, boot_val and reset_val, so every row shows no change since
     * startup. unit, extra_desc, min_val, max_val, enumvals, sourcefile and sourceline are always
     * null, even for the integer and enum rows. For example, setting("DateStyle", "ISO, MDY",
     * LOCALE, d, "user", "string") gives: "DateStyle", "ISO, MDY", null, LOCALE, d, null, "user",
     * "string", "default", null, null, null, "ISO, MDY", "ISO, MDY", null, null, false.
     */
    private ImmutableList<Constant> setting(String name, String value, String category, String description, String context, String type) {
        return ImmutableList.of(textValue(name), textValue(value), nullValue(), textValue(category), textValue(description),
                nullValue(), textValue(context), textValue(type), textValue("default"), nullValue(), nullValue(),
                nullValue(), textValue(value), textValue(value), nullValue(), nullValue(), boolValue(false));
    }
}
