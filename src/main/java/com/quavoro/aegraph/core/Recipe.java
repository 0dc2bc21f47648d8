package com.quavoro.aegraph.core;

/**
 * One integral recipe: consume {@code inAmounts} of {@code inItems} to make
 * {@code outAmounts} of {@code outItems}, at a per-run cost.
 *
 * <p>Amounts are whole units; a recipe may have several outputs.
 */
public final class Recipe {
    public final int[] inItems;
    public final long[] inAmounts;
    public final int[] outItems;
    public final long[] outAmounts;

    /** Per-run objective cost. */
    public final double runCost;

    /**
     * Stored as given; nothing in this class reads it.
     */
    public final long cpuOrder;

    /** Opaque handle back to the caller, per recipe. */
    public final Object handle;

    public Recipe(int[] inItems, long[] inAmounts, int[] outItems, long[] outAmounts,
            double runCost, long cpuOrder, Object handle) {
        // Only paired lengths are checked; item ids and amounts are taken as given.
        if (inItems.length != inAmounts.length || outItems.length != outAmounts.length) {
            throw new IllegalArgumentException("Mismatched recipe arrays");
        }
        this.inItems = inItems;
        this.inAmounts = inAmounts;
        this.outItems = outItems;
        this.outAmounts = outAmounts;
        this.runCost = runCost;
        this.cpuOrder = cpuOrder;
        this.handle = handle;
    }

    /** Input amount of a specific item (0 if not consumed). */
    public long inputOf(int item) {
        // An item listed twice has its amounts summed: 2 and 3 give 5.
        long sum = 0;
        for (int k = 0; k < inItems.length; k++) {
            if (inItems[k] == item) {
                sum += inAmounts[k];
            }
        }
        return sum;
    }

    /** Output amount of a specific item (0 if not produced). */
    public long outputOf(int item) {
        long sum = 0;
        for (int k = 0; k < outItems.length; k++) {
            if (outItems[k] == item) {
                sum += outAmounts[k];
            }
        }
        return sum;
    }
}
