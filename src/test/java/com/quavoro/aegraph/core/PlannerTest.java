package com.quavoro.aegraph.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Planner rules: byproducts replace runs, loops get seeded, unmakeable inputs are booked missing. */
public class PlannerTest {

    /**
     * Every test recipe gets the same factor 1.0, and order is given as the recipe's index.
     */
    static Recipe recipe(int[] in, long[] inAmt, int[] out, long[] outAmt, long order) {
        return new Recipe(in, inAmt, out, outAmt, 1.0, order, null);
    }

    /**
     * Each item has weight 1 and a missing cost of 1000, so booking an item missing is costly next
     * to any run.
     */
    static Plan plan(int items, int target, long amount, long[] available, boolean[] craftable, Recipe... recipes) {
        double[] weight = new double[items];
        double[] missingCost = new double[items];
        Arrays.fill(weight, 1.0);
        Arrays.fill(missingCost, 1000.0);
        List<Recipe> list = Arrays.asList(recipes);
        Problem p = new Problem(items, target, amount, available, weight, craftable, missingCost, list, null);
        return Planner.plan(p, new Planner.Settings());
    }

    @Test
    public void byproductReplacesExtraRuns() {
        // 0 gravel, 1 flint, 2 sand: 6 x (gravel -> flint + sand) and 3 x (2 sand -> flint) beat 9 gravel runs.
        Plan plan = plan(3, 1, 9, new long[] {64, 0, 0}, new boolean[] {false, true, true},
                recipe(new int[] {0}, new long[] {1}, new int[] {1, 2}, new long[] {1, 1}, 0),
                recipe(new int[] {2}, new long[] {2}, new int[] {1}, new long[] {1}, 1));
        // 6 gravel runs give 6 flint and 6 sand; 3 sand runs turn the 6 sand into 3 more flint: 9
        // flint from 6 gravel.
        assertArrayEquals(new long[] {6, 3}, plan.runs);
        assertArrayEquals(new long[] {6, 0, 0}, plan.extract);
        assertFalse(plan.hasMissing());
        assertEquals(9, plan.targetProduced);
        assertTrue(plan.executionVerified);
    }

    @Test
    public void loopGetsSeedFromSubPlan() {
        // 0 slime, 1 magma, 2 pearl, 3 dirt. The loop nets slime but cannot start without one:
        // one 4-dirt -> slime run seeds it, then 3 x slime -> 2 magma and 6 x magma -> slime + pearl.
        Plan plan = plan(4, 2, 6, new long[] {0, 0, 0, 64}, new boolean[] {true, true, true, false},
                recipe(new int[] {0}, new long[] {1}, new int[] {1}, new long[] {2}, 0),
                recipe(new int[] {1}, new long[] {1}, new int[] {0, 2}, new long[] {1, 1}, 1),
                recipe(new int[] {3}, new long[] {4}, new int[] {0}, new long[] {1}, 2));
        // 3 slime runs make 6 magma, 6 magma runs make 6 slime and 6 pearls; one dirt run supplies
        // the first slime.
        assertArrayEquals(new long[] {3, 6, 1}, plan.runs);
        // The seed run's 4 dirt is the only extraction.
        assertArrayEquals(new long[] {0, 0, 0, 4}, plan.extract);
        assertFalse(plan.hasMissing());
        assertEquals(6, plan.targetProduced);
        assertTrue(plan.executionVerified);
    }

    @Test
    public void unmakeableInputIsBookedMissing() {
        // 0 plank, 1 stick: 2 x (2 plank -> 4 stick) for 8 sticks; 1 plank stored, 3 nobody makes.
        Plan plan = plan(2, 1, 8, new long[] {1, 0}, new boolean[] {false, true},
                recipe(new int[] {0}, new long[] {2}, new int[] {1}, new long[] {4}, 0));
        assertArrayEquals(new long[] {2}, plan.runs);
        assertArrayEquals(new long[] {1, 0}, plan.extract);
        // 2 runs need 4 planks: 1 comes from storage, the other 3 are booked missing, and the plan
        // still yields 8 sticks and passes the execution check.
        assertArrayEquals(new long[] {3, 0}, plan.missing);
        assertTrue(plan.hasMissing());
        assertEquals(8, plan.targetProduced);
        assertTrue(plan.executionVerified);
    }
}
