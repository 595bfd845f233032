/* Stand-in for the recognition engine's Java API: only the members that the converters call. */
package com.evtatec.internal.engine;

import java.io.Serializable;

public abstract class TypeSafeEnum implements Serializable {
    protected TypeSafeEnum() {
    }
}
