/*
 * A marker interface with no methods; implementing it adds no behaviour.
 */
package events;

public interface Listener {
}
