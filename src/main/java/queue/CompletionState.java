/*
 * A mutable one-field holder; node stays null until something sets it.
 */
package queue;

/**
 * Completion state that may hold a node; AppHelper.unwrapCompletion takes the node out of it.
 */
public final class CompletionState {
    public Node node;
}
