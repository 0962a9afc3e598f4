/*
 * Single-method callback that reports a selection as an int argument.
 */
package app.imageload;

public interface SelectionListener {
    void select(int i);
}
