/*
 * FrameDecoder reads this phase to choose its header size, and ProtocolHandler moves it forward in
 * declaration order.
 */
package ai.ontopic.bi.reformulation.session;

/**
 * Where a connection stands. Only STARTUP frames come without a type byte.
 */
public enum ConnectionPhase {
    STARTUP,
    AUTHENTICATION,
    READY
}
