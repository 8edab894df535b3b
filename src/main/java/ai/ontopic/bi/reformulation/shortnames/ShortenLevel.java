/*
 * Four choices of which parts of a property's full name a short name drops, from nothing to both.
 */
package ai.ontopic.bi.reformulation.shortnames;

/**
 * What a generated short name leaves out of a property's full name: its namespace prefix (the
 * schema), its datatype suffix (the type), both, or nothing.
 */
public enum ShortenLevel {
    SHORTEN_NOTHING,
    SHORTEN_SCHEMA,
    SHORTEN_TYPE,
    SHORTEN_SCHEMA_AND_TYPE
}
