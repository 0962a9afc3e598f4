/*
 * Holds one boxed Long constant, 0, which FlagValues.value returns.
 */
package measurement;

public final class Flags {
    public static final Long longFlag = 0L;
}
