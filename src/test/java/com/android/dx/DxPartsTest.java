/*
 * Checks three pieces of the dx code. Zeroes.zeroFor must hand back the shared zero constant of
 * each type and reject void. The 16-bit and 8-bit fit checks on a literal must keep signed ranges
 * and refuse any value that does not first fit in an int. A code cursor's base address is either
 * the one recorded for its position or the position itself. The fit checks are reached through
 * Literal, a minimal long-valued CstLiteralBits.
 */
package com.android.dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.dx.io.instructions.BaseCodeCursor;
import com.android.dx.rop.cst.Constant;
import com.android.dx.rop.cst.CstBoolean;
import com.android.dx.rop.cst.CstInteger;
import com.android.dx.rop.cst.CstKnownNull;
import com.android.dx.rop.cst.CstLiteralBits;
import com.android.dx.rop.cst.CstLong;
import com.android.dx.rop.cst.Zeroes;
import com.android.dx.rop.type.Type;

import org.junit.Test;

public class DxPartsTest {
    /** A long literal over the real dx types, to reach the fit checks. */
    static class Literal extends CstLiteralBits {
        /**
         * Held as a long so values wider than an int can be built and tested.
         */
        final long nValue;

        Literal(long pValue) {
            nValue = pValue;
        }

        public boolean fitsInInt() {
            // True only when the value survives a round trip through int. Example: 0x100000005L
            // casts to 5, and 5 differs from the long, so the result is false.
            return nValue == (int) nValue;
        }

        public int getIntBits() {
            return (int) nValue;
        }

        public long getLongBits() {
            return nValue;
        }

        public Type getType() {
            return Type.LONG;
        }

        public String typeName() {
            return "long";
        }

        public boolean isCategory2() {
            return true;
        }

        /**
         * Casts the other constant to Literal, so it only orders Literal against Literal.
         */
        protected int compareTo0(Constant pOther) {
            return Long.compare(nValue, ((Literal) pOther).nValue);
        }

        public String toHuman() {
            return Long.toString(nValue);
        }

        public String toString() {
            return toHuman();
        }
    }

    @Test
    public void zeroForGivesTheSharedZeroOfEachTypeAndRefusesVoid() {
        // assertSame requires the very shared instance, not just an equal value.
        assertSame(CstInteger.VALUE_0, Zeroes.zeroFor(Type.INT));
        assertSame(CstLong.VALUE_0, Zeroes.zeroFor(Type.LONG));
        assertSame(CstBoolean.VALUE_FALSE, Zeroes.zeroFor(Type.BOOLEAN));
        assertSame(CstKnownNull.THE_ONE, Zeroes.zeroFor(Type.OBJECT));
        try {
            Zeroes.zeroFor(Type.VOID);
            // Reached only if zeroFor returned for void, so the test fails.
            throw new AssertionError();
        } catch (UnsupportedOperationException e) {
            assertTrue(e.getMessage().contains("void"));
        }
    }

    @Test
    public void fitChecksKeepTheSignedRangesAndRejectValuesPastAnInt() {
        // -32768 is the lowest signed 16-bit value. 40000 is past the highest, 32767.
        assertTrue(new Literal(-32768).fitsIn16Bits());
        assertFalse(new Literal(40000).fitsIn16Bits());
        // -128 and 127 bound the signed 8-bit range, so 200 is out.
        assertTrue(new Literal(-128).fitsIn8Bits());
        assertFalse(new Literal(200).fitsIn8Bits());
        // Truncated to 5, but no int: neither fits.
        assertFalse(new Literal(0x100000005L).fitsIn16Bits());
        assertFalse(new Literal(0x100000005L).fitsIn8Bits());
    }

    @Test
    public void baseAddressIsTheRecordedOneOrTheCursorItself() {
        BaseCodeCursor tCursor = new BaseCodeCursor() {
            {
                // The anonymous subclass's initializer moves the cursor to address 3 before any
                // check.
                advance(3);
            }
        };
        assertEquals(3, tCursor.cursor());
        // With no base recorded for address 3, the cursor's own address is returned.
        assertEquals(3, tCursor.baseAddressForCursor());
        // Records base 1 for address 3, which then takes precedence.
        tCursor.setBaseAddress(3, 1);
        assertEquals(1, tCursor.baseAddressForCursor());
    }
}
