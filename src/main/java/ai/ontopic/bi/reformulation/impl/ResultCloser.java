/*
 * A functional interface that lets a lambda act as an AutoCloseable close action.
 */
package ai.ontopic.bi.reformulation.impl;

@FunctionalInterface
interface ResultCloser extends AutoCloseable {

}
