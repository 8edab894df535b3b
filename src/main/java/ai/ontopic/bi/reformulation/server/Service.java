package ai.ontopic.bi.reformulation.server;

//-- Service base --
@FunctionalInterface
public interface Service {

    // Start the service
    void start();

}
