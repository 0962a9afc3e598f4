/*
 * No equals or hashCode override, so two markers sharing a name still differ.
 */
package symbols;

/**
 * A marker value compared by identity; the name only tells markers apart to a reader.
 */
public final class NamedMarker {
    public final String name;

    public NamedMarker(String name) {
        this.name = name;
    }
}
