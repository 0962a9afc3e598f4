/*
 * Method-less interface giving CompletionState.node its type.
 */
package queue;

public interface Node {
}
