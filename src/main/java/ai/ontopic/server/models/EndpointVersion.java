/*
 * Immutable wrapper carrying one endpoint version number as a primitive long.
 */
package ai.ontopic.server.models;

public class EndpointVersion {

    private final long version;

    public EndpointVersion(final long version) {
        this.version = version;
    }

    public long getVersion() {
        return this.version;
    }
}
