package com.elrifen.library.socket;

/**
 * Flags of a key schedule, one an entry (a weekly schedule has seven, Sunday first); a null array
 * gives an empty one, which selects a period schedule.
 */
public class BitArray {

    /**
     * Number of entries.
     */
    public final int size;

    private final boolean[] bits;

    public BitArray(boolean[] bits) {
        // The array is kept, not copied, so later changes show through, and toBooleanArray may
        // return null.
        this.bits = bits;
        this.size = bits == null ? 0 : bits.length;
    }

    public boolean[] toBooleanArray() {
        return bits;
    }
}
