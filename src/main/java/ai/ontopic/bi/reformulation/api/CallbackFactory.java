/*
 * Supplies ReformulationCallback instances; ReformulationModule has it build a JsonQueryLogger for
 * each call.
 */
package ai.ontopic.bi.reformulation.api;

public interface CallbackFactory {

    ReformulationCallback createCallback();
}
