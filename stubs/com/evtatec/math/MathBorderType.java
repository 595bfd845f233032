/* Stand-in for the recognition engine's Java API: only the members that the converters call. */
package com.evtatec.math;

import com.evtatec.internal.engine.TypeSafeEnum;

public final class MathBorderType extends TypeSafeEnum {
    public static final MathBorderType HORIZONTAL = new MathBorderType();
    public static final MathBorderType VERTICAL = new MathBorderType();

    private MathBorderType() {
    }
}
