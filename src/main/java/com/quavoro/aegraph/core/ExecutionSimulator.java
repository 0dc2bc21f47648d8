package com.quavoro.aegraph.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Simulates a craft count schedule in CPU execution order and reports the
 * cheapest unblocking deficit when stuck. Each sweep crafts whatever the
 * current stock allows; outputs become available after the sweep. If a full
 * sweep fires nothing, the remaining backlog is stuck. Not completing within
 * the step bound means "unverified", not "infeasible".
 */
final class ExecutionSimulator {

    enum Status {
        OK,        // every recipe finished
        STUCK,     // no recipe can start with the current stock
        UNVERIFIED // step bound exhausted; schedule may still be fine
    }

    static final class Outcome {
        final Status status;
        /** Per-item shortfall to unblock, only meaningful for STUCK. */
        final long[] deficit;
        /** Per-recipe: runs still waiting when stuck (STUCK); else null. */
        final boolean[] waiting;

        Outcome(final Status status, final long[] deficit, final boolean[] waiting) {
            this.status = status;
            this.deficit = deficit;
            this.waiting = waiting;
        }
    }

    private ExecutionSimulator() {
    }

    /**
     * Runs are indexed by recipe. maxSteps counts recipe attempts, including ones that fire
     * nothing, not sweeps.
     */
    static Outcome run(final Problem p, final long[] runs, final long[] initialStock,
                       final long[] storageSpare, final double[] itemCost, final long maxSteps) {
        final List<Integer> order = new ArrayList<>();
        for (int r = 0; r < runs.length; r++) {
            if (runs[r] > 0) {
                order.add(r);
            }
        }
        // Collections.sort is stable, so recipes with equal cpuOrder keep their index order.
        Collections.sort(order, (x, y) -> Long.compare(p.recipes.get(x).cpuOrder, p.recipes.get(y).cpuOrder));

        final long[] stock = initialStock.clone();
        final long[] pending = new long[p.itemCount];
        // Cloned so the caller's run counts and stock stay unchanged.
        final long[] remaining = runs.clone();
        int active = order.size();
        long steps = 0;

        while (active > 0) {
            boolean fired = false;
            for (final int r : order) {
                if (remaining[r] <= 0) {
                    continue;
                }
                steps++;
                final Recipe x = p.recipes.get(r);
                long k = remaining[r];
                // Fires as many runs as every input allows at once. For example, 5 remaining runs
                // with an input of 3 per run and stock 10 give k = 3.
                for (int q = 0; q < x.inItems.length && k > 0; q++) {
                    k = Math.min(k, stock[x.inItems[q]] / x.inAmounts[q]);
                }
                if (k <= 0) {
                    continue;
                }
                // Inputs leave stock at once, so later recipes in the same sweep see the reduced
                // stock.
                for (int q = 0; q < x.inItems.length; q++) {
                    stock[x.inItems[q]] -= k * x.inAmounts[q];
                }
                for (int q = 0; q < x.outItems.length; q++) {
                    pending[x.outItems[q]] += k * x.outAmounts[q];
                }
                remaining[r] -= k;
                if (remaining[r] == 0) {
                    active--;
                }
                fired = true;
            }
            // Outputs join stock only after the whole sweep, so even a later recipe in the same
            // sweep cannot use them.
            for (int i = 0; i < pending.length; i++) {
                if (pending[i] != 0) {
                    stock[i] += pending[i];
                    pending[i] = 0;
                }
            }
            if (!fired) {
                final boolean[] waiting = new boolean[runs.length];
                for (int r = 0; r < runs.length; r++) {
                    waiting[r] = remaining[r] > 0;
                }
                return new Outcome(Status.STUCK, cheapestUnblock(p, order, remaining, stock, storageSpare, itemCost), waiting);
            }
            // Checked only after a sweep that fired, so the count can pass maxSteps by up to one
            // sweep.
            if (steps > maxSteps) {
                return new Outcome(Status.UNVERIFIED, null, null);
            }
        }
        return new Outcome(Status.OK, null, null);
    }

    /**
     * When stuck, find the cheapest carve-out: for each unfinished run in CPU
     * order, its missing input amounts are the deficit that recipe would need;
     * keep the cheapest such run's deficit.
     */
    private static long[] cheapestUnblock(final Problem p, final List<Integer> order, final long[] remaining,
                                          final long[] stock, final long[] storageSpare, final double[] itemCost) {
        // Per item: does a recipe with no remaining runs produce this item?
        final boolean[] craftableOutside = new boolean[p.itemCount];
        // Counts every recipe without remaining runs, including those with zero scheduled runs.
        for (int r = 0; r < p.recipes.size(); r++) {
            if (remaining[r] <= 0) {
                final Recipe x = p.recipes.get(r);
                for (final int out : x.outItems) {
                    craftableOutside[out] = true;
                }
            }
        }

        long[] best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        for (final int r : order) {
            if (remaining[r] <= 0) {
                continue;
            }
            final Recipe x = p.recipes.get(r);
            final long[] lack = new long[p.itemCount];
            double cost = 0;
            for (int q = 0; q < x.inItems.length; q++) {
                final int it = x.inItems[q];
                // The shortfall is for one run against current stock, so the deficit unblocks a
                // single run.
                final long shortfall = x.inAmounts[q] - stock[it];
                // For an item listed more than once in the inputs, only the largest shortfall is
                // charged, not their sum.
                if (shortfall > 0 && lack[it] < shortfall) {
                    final long extra = shortfall - lack[it];
                    final double unit;
                    if (storageSpare[it] >= shortfall) { // spare storage covers the shortfall
                        unit = Math.max(itemCost[it], 1e-9);
                    } else if (craftableOutside[it]) { // another recipe can produce it
                        // For example, itemCost 4 gives 9 per unit. This always costs more than
                        // the spare-storage tier.
                        unit = 2.0 * Math.max(itemCost[it], 1e-9) + 1.0;
                    } else {
                        // Floored at 1 so an item that cannot be obtained is never free.
                        unit = Math.max(p.missingCost[it], 1.0);
                    }
                    cost += extra * unit;
                    lack[it] = shortfall;
                }
            }
            // Strict comparison, so on equal cost the earliest run in CPU order wins.
            if (cost < bestCost) {
                bestCost = cost;
                best = lack;
            }
        }
        return best;
    }
}
