package com.quavoro.aegraph.core;

import java.util.List;

/**
 * A craft-planning problem over a closed item alphabet. Item identity is a
 * small int assigned by the caller.
 *
 * <p>The planner produces the plan by solving a linear program. Amounts are
 * {@code long}s for exact arithmetic; they are projected to {@code double}
 * only inside the LP.
 */
public final class Problem {
    /** Size of the item alphabet; ids are {@code 0..itemCount-1}. */
    public final int itemCount;

    /**
     * Must lie in 0..itemCount-1, which the constructor checks.
     */
    public final int target;
    public final long targetAmount;

    /** Units already on hand per item. */
    public final long[] available;

    /** Cost weight of taking one unit of each item from stock. */
    public final double[] weight;

    /**
     * Whether each item is craftable; the stock cost of craftable items is
     * scaled by the planner's stored-intermediate factor.
     */
    public final boolean[] craftable;

    /** Cost per unit of an item that is left missing. */
    public final double[] missingCost;

    /** The recipes. */
    public final List<Recipe> recipes;

    /** Id to name, for plan display. May have null entries or be a null table. */
    public final String[] itemNames;

    public Problem(int itemCount, int target, long targetAmount, long[] available, double[] weight,
            boolean[] craftable, double[] missingCost, List<Recipe> recipes, String[] itemNames) {
        // Only the lengths are checked here; the arrays and the recipe list are stored as given,
        // not copied.
        if (available.length != itemCount || weight.length != itemCount
                || craftable.length != itemCount || missingCost.length != itemCount) {
            throw new IllegalArgumentException("Per-item arrays must have itemCount entries");
        }
        if (target < 0 || target >= itemCount) {
            throw new IllegalArgumentException("Bad target id " + target);
        }
        this.itemCount = itemCount;
        this.target = target;
        this.targetAmount = targetAmount;
        this.available = available;
        this.weight = weight;
        this.craftable = craftable;
        this.missingCost = missingCost;
        this.recipes = recipes;
        this.itemNames = itemNames;
    }

    public String name(int item) {
        // Unnamed items display as "#" plus their id.
        return itemNames == null || itemNames[item] == null ? "#" + item : itemNames[item];
    }
}
