/*
 * An eagerly built singleton whose value() hands back Flags.longFlag, a boxed 0, typed as plain
 * Object.
 */
package config;

import measurement.Flags;

/**
 * The one shared holder of flag values; value() gives the long flag.
 */
public final class FlagValues {
    private static final FlagValues INSTANCE = new FlagValues();

    public static FlagValues instance() {
        return INSTANCE;
    }

    public Object value() {
        return Flags.longFlag;
    }
}
