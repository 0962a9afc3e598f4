/*
 * Supplier-style interface whose get returns an untyped Object, so callers cast.
 */
package measurement;

public interface ValueSource {
    Object get();
}
