/* Stand-in for the recognition engine's Java API: only the members that the converters call. */
package com.evtatec.math;

import com.evtatec.internal.engine.TypeSafeEnum;

public final class MathOperationFlags extends TypeSafeEnum {
    public static final MathOperationFlags DIVISION_ENGLISH = new MathOperationFlags();
    public static final MathOperationFlags DIVISION_FRENCH = new MathOperationFlags();
    public static final MathOperationFlags DIVISION_DUTCH = new MathOperationFlags();
    public static final MathOperationFlags DIVISION_INDIAN = new MathOperationFlags();
    public static final MathOperationFlags DIVISION_GERMAN = new MathOperationFlags();

    private MathOperationFlags() {
    }
}
