package com.android.dx.rop.cst;

import com.android.dx.rop.type.Type;

/**
 * Static module for creating zero-equivalent constants.
 */
public final class Zeroes {
    /** This class is uninstantiable. */
    private Zeroes() {
    }

    /**
     * Produces the zero/null value for the given type.
     * 
     * @param type {@code non-null;} the type in question
     * @return {@code non-null;} an appropriately-typed constant instance
     */
    public static Constant zeroFor(Type type) {
        // Returns the constants held in each class's static fields, not new instances, so repeated
        // calls give the same object.
        switch (type.getBasicType()) {
            case Type.BT_BOOLEAN:
                return CstBoolean.VALUE_FALSE;
            case Type.BT_BYTE:
                return CstByte.VALUE_0;
            case Type.BT_CHAR:
                return CstChar.VALUE_0;
            case Type.BT_DOUBLE:
                return CstDouble.VALUE_0;
            case Type.BT_FLOAT:
                return CstFloat.VALUE_0;
            case Type.BT_INT:
                return CstInteger.VALUE_0;
            case Type.BT_LONG:
                return CstLong.VALUE_0;
            case Type.BT_SHORT:
                return CstShort.VALUE_0;
            // Reference types get the known-null constant rather than a numeric zero.
            case Type.BT_OBJECT:
                return CstKnownNull.THE_ONE;
        }

        /*
         * Any other basic type (such as void) has no zero value.
         */
        throw new UnsupportedOperationException("no zero for type: " +
                type.toHuman());
    }
}
