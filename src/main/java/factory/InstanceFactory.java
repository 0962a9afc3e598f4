/*
 * A single-method factory returning Object, so callers cast the result themselves.
 */
package factory;

public interface InstanceFactory {
    Object create();
}
