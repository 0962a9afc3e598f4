/*
 * One method mapping two strings to a string; implementations define the lookup.
 */
package measurement;

public interface Resolver {
    String lookup(String first, String second);
}
