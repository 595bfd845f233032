/* Stand-in for the recognition engine's Java API: only the members that the converters call. */
package com.evtatec.engine;

public final class Engine {
}
