/* Stand-in for the recognition engine's Java API: only the members that the converters call. */
package com.evtatec.engine;

/**
 * A character set handle. Labels are always handed out as UTF-32, the only set the converters ask
 * for, so the handle holds nothing.
 */
public final class Charset {
    private Charset() {
    }

    public static Charset create(Engine engine, String name) {
        return new Charset();
    }

    public void dispose() {
    }
}
