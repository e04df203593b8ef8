/*
 * Compile-time version constants that App writes to preferences, plus a public FORCE_UPDATE
 * string.
 */
package app.lorvetra.nirousaz.utils;

public final class Vars {
    static final int VERSION_INT = 1;
    static final String VERSION_NAME = "1.0";
    public static final String FORCE_UPDATE = "fu1";
}
