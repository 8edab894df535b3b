/*
 * Each constant's ordinal is sent as the wire code, so reordering the constants changes what
 * clients read.
 */
package ai.ontopic.bi.reformulation.server;

/**
 * Format codes of the wire protocol, in code order: 0 is text, 1 is binary.
 */
public enum ResultFormat {
    TEXT,
    BINARY
}
