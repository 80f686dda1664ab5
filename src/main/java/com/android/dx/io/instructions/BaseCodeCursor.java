package com.android.dx.io.instructions;

/**
 * Base implementation of {@link CodeCursor}.
 */
public abstract class BaseCodeCursor implements CodeCursor {
    /** {@code >= 0;} map from target addresses to their base addresses */
    private final AddressMap baseAddressMap;

    /** {@code >= 0;} the current cursor value, in 16-bit code units */
    private int cursor;
    
    /**
     * Constructs an instance.
     */
    public BaseCodeCursor() {
        this.baseAddressMap = new AddressMap();
        this.cursor = 0;
    }

    /** {@inheritDoc} */
    public final int cursor() {
        return cursor;
    }

    /** {@inheritDoc} */
    public final int baseAddressForCursor() {
        int result = baseAddressMap.get(cursor);

        // A negative result means no base address was recorded for this address, so the cursor
        // serves as its own base.
        if (result < 0) {
            result = cursor;
        }

        return result;
    }

    /** {@inheritDoc} */
    public final void setBaseAddress(int addr, int baseAddr) {
        baseAddressMap.put(addr, baseAddr);
    }

    /**
     * Advances the cursor by the given amount of code. This method is
     * provided for use by subclasses.
     * 
     * @param amount {@code >= 0;} amount to advance by
     */
    protected final void advance(int amount) {
        // Only subclasses move the cursor, and only forward by the given count of 16-bit units.
        cursor += amount;
    }
}
