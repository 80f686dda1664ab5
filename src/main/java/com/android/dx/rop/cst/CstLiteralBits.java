package com.android.dx.rop.cst;

/**
 * Base class for all size-encodable literal number values.
 */
public abstract class CstLiteralBits extends TypedConstant {
    /**
     * Returns whether this constant value fits in 16 bits. That is, if
     * it were expressed in exactly 64 bits, then its top 48 bits would be
     * either all <i>ones</i> or all <i>zeros</i>.
     * @return true if this constant value fits in 16 bits, false otherwise
     */
    public boolean fitsIn16Bits() {
        // This check must come first: getIntBits() truncates, so 0x100000005L would truncate to 5
        // and wrongly pass.
        if (!fitsInInt()) {
            return false;
        }
        int bits = getIntBits();
        // The short cast sign-extends back, so equality holds only for -32768..32767; 40000
        // becomes -25536 and fails.
        return (short) bits == bits;
    }
    
    /**
     * Returns whether this constant value fits in 8 bits. That is, if
     * it were expressed in exactly 64 bits, then its top 56 bits would be
     * either all <i>ones</i> or all <i>zeros</i>.
     * @return true if this constant value fits in 8 bits, false otherwise
     */
    public boolean fitsIn8Bits() {
        if (!fitsInInt()) {
            return false;
        }
        int bits = getIntBits();
        // Same test at byte width: true only for -128..127, so 200 becomes -56 and fails.
        return (byte) bits == bits;
    }

    /**
     * Returns whether this constant value fits in a signed integer.
     * That is, if it were expressed in exactly 64 bits, then its top
     * 32 bits would be either all ones or all zeroes.
     * @return true if this constant value fits in 32 bits, false otherwise
     */
    public abstract boolean fitsInInt();
    
    /**
     * Returns the literal value truncated to 32 bits, as if via an
     * explicit cast from {@code long} to {@code int}.
     * @return the value as a truncated {@code int}
     */
    public abstract int getIntBits();
    
    /**
     * Returns the literal value as a {@code long}. If the underlying
     * type is two bytes or smaller, then this method will return the
     * unsigned equivalent of the value.
     * @return the unsigned {@code long} value
     */
    public abstract long getLongBits();
}
