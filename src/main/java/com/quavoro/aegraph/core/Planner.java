package com.quavoro.aegraph.core;

import com.quavoro.aegraph.core.BoundedSimplex.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a {@link Plan} for a {@link Problem}. The work is a fixed sequence:
 * price the items from a pricing LP, optionally apply stock-first costing,
 * round the LP relaxation to whole runs by branch-and-bound, repair shortages,
 * then check the plan by simulated execution and patch what it still lacks.
 */
public final class Planner {

    /**
     * Tuning values for one plan; nested sub-plans reuse the same instance, so a change here
     * applies at every depth.
     */
    public static final class Settings {
        /** Run counts at or above this stay with the up-rounding; below it, branch. */
        public double bigRunThreshold = 24.0;
        /** Wall-clock budget for the whole plan. */
        public long timeBudgetMillis = 4000;
        /** Maximum execution-check rounds. */
        public int maxSeedRounds = 12;
        /** Step limit for the execution check. */
        public long maxSimulationSteps = 4_000_000;
        /** Factor on the stock cost of craftable items. */
        public double storedIntermediateFactor = 0.9;
        /** Surplus penalty factor; small, mainly breaks ties. */
        public double surplusPenalty = 0.01;
        /** Relative headroom over optimum for stock-first re-costing; 0 disables. */
        public double stockFirstTolerance = 0.05;
        /** Branch-and-bound node budget. */
        public int maxBranchNodes = 3_000;
    }

    private final Problem problem;
    private final Settings settings;
    /** Wall-clock deadline (nanoTime), shared across nested sub-plans. */
    private final long deadline;
    /**
     * 0 for the top-level plan and one more per nested sub-plan; shortages become sub-plans only
     * while depth is below MAX_SEED_DEPTH, which bounds the nesting.
     */
    private final int depth;

    private final int recipeCount;
    /** Row index per item, -1 for items not in the balance rows. */
    private final int[] rowOfItem;
    /**
     * Inverse of rowOfItem; rows follow increasing item id.
     */
    private final int[] rowItem;

    /**
     * Entry [r][j] is the net amount of rowItem[r] per unit of column j: recipe outputs positive,
     * inputs negative, extraction and missing +1, surplus -1. Each row then reads crafted +
     * extracted + missing - surplus = demand.
     */
    private final double[][] matrix;
    /** Column costs in use; may be replaced by stock-first costing. */
    private final double[] cost;
    private final int[] extractColumn; // -1 = no extraction column for that row
    private final int[] missingColumn;
    private final int[] surplusColumn;
    /** Structural column count: runs + extractions + missing + surplus. */
    private final int columnCount;

    /** Bounds before branch fixings (extraction capped by availability). */
    private final double[] baseLo;
    private final double[] baseHi;

    private final double[] itemCost; // per item: cost of taking one unit from stock
    private final double[] baseCost; // column costs without the stock-first weight
    private final double[] efficiencyCost; // column costs without surplus penalties, to measure stock-first plans
    private final double[] restockValue; // per recipe: value of its outputs that are in stock and also crafted by the pricing plan
    private final double[] surplusCost; // expected cost of a leftover unit, for the integer objective

    private double stockFirstWeight;

    // LP telemetry, reported in the plan notes.
    private int lpSolves;
    private int lpNotOptimal;
    private long lpNanos;
    private long lpMaxNanos;
    private boolean timedOut;

    /** Depth from which shortages are booked missing instead of sub-planned. */
    private static final int MAX_SEED_DEPTH = 2;

    // branch-and-bound state
    private long[] best;
    private double bestCost;
    private int branchNodes;
    private int nodeLimit;

    private Planner(Problem problem, Settings settings, long deadline, int depth) {
        this.problem = problem;
        this.settings = settings;
        this.deadline = deadline;
        this.depth = depth;
        this.recipeCount = problem.recipes.size();

        // A balance row for the target and for every recipe input.
        boolean[] needsRow = new boolean[problem.itemCount];
        // The target needs a row even when no recipe consumes it.
        needsRow[problem.target] = true;
        for (Recipe recipe : problem.recipes) {
            for (int item : recipe.inItems) {
                needsRow[item] = true;
            }
        }
        int rows = 0;
        this.rowOfItem = new int[problem.itemCount];
        Arrays.fill(rowOfItem, -1);
        for (int i = 0; i < problem.itemCount; i++) {
            if (needsRow[i]) {
                rowOfItem[i] = rows++;
            }
        }
        this.rowItem = new int[rows];
        for (int i = 0; i < problem.itemCount; i++) {
            if (rowOfItem[i] >= 0) {
                rowItem[rowOfItem[i]] = i;
            }
        }

        // Column layout: crafts, then extractions, then missing, then surplus.
        // No extraction column for the target nor for zero-stock items.
        int col = recipeCount;
        this.extractColumn = new int[rows];
        for (int r = 0; r < rows; r++) {
            int item = rowItem[r];
            // The target gets no extraction column, so its demand must be crafted or booked
            // missing. A zero-stock item would have an upper bound of 0, so it gets no column.
            extractColumn[r] = (item != problem.target && problem.available[item] > 0) ? col++ : -1;
        }
        this.missingColumn = new int[rows];
        for (int r = 0; r < rows; r++) {
            missingColumn[r] = col++;
        }
        this.surplusColumn = new int[rows];
        for (int r = 0; r < rows; r++) {
            surplusColumn[r] = col++;
        }
        this.columnCount = col;

        matrix = new double[rows][columnCount];
        cost = new double[columnCount];
        baseLo = new double[columnCount];
        baseHi = new double[columnCount];
        Arrays.fill(baseHi, Double.POSITIVE_INFINITY);

        for (int p = 0; p < recipeCount; p++) {
            Recipe recipe = problem.recipes.get(p);
            for (int q = 0; q < recipe.outItems.length; q++) {
                int r = rowOfItem[recipe.outItems[q]];
                // Outputs with no row are invisible to the LP; price() charges them a surplus
                // penalty in the run cost instead.
                if (r >= 0) {
                    matrix[r][p] += recipe.outAmounts[q];
                }
            }
            for (int q = 0; q < recipe.inItems.length; q++) {
                // No row check is needed here, because every input was given a row above. The +=
                // and -= net out an item that a recipe both consumes and makes.
                matrix[rowOfItem[recipe.inItems[q]]][p] -= recipe.inAmounts[q];
            }
        }
        for (int r = 0; r < rows; r++) {
            if (extractColumn[r] >= 0) {
                matrix[r][extractColumn[r]] = 1;
                baseHi[extractColumn[r]] = problem.available[rowItem[r]];
            }
            matrix[r][missingColumn[r]] = 1;
            matrix[r][surplusColumn[r]] = -1;
        }

        itemCost = new double[problem.itemCount];
        baseCost = new double[columnCount];
        efficiencyCost = new double[columnCount];
        restockValue = new double[recipeCount];
        surplusCost = new double[problem.itemCount];
    }

    /**
     * Derives per-item values from a pricing LP (the reduced costs of the
     * surplus columns), raises them to a fixed point over the recipes, and
     * sets the column costs from them.
     */
    private void price(long[] demand) {
        int rows = rowItem.length;
        double[] value = new double[problem.itemCount];

        // Pricing costs: run costs, item weights for unbounded extraction, missing costs.
        double[] pricingCost = new double[columnCount];
        // Extraction is unbounded here, so the duals reflect item weights and not how scarce the
        // stock is.
        double[] pricingHi = baseHi.clone();
        for (int p = 0; p < recipeCount; p++) {
            pricingCost[p] = problem.recipes.get(p).runCost;
        }
        for (int r = 0; r < rows; r++) {
            int item = rowItem[r];
            if (extractColumn[r] >= 0) {
                pricingCost[extractColumn[r]] = problem.weight[item];
                pricingHi[extractColumn[r]] = Double.POSITIVE_INFINITY;
            }
            pricingCost[missingColumn[r]] = problem.missingCost[item];
        }

        Result pricing = solveWith(demand, pricingCost, baseLo, pricingHi);

        // Items the pricing plan crafts; only those count toward restock value.
        boolean[] madeByPlan = new boolean[problem.itemCount];
        for (int p = 0; p < recipeCount; p++) {
            // Run counts up to 1e-9 count as LP noise, not crafting.
            if (pricing.x[p] <= 1e-9) {
                continue;
            }
            for (int item : problem.recipes.get(p).outItems) {
                madeByPlan[item] = true;
            }
        }
        for (int r = 0; r < rows; r++) {
            int item = rowItem[r];
            double dual = pricing.reducedCosts[surplusColumn[r]];
            // The value is clamped to [0, cap(item)]. Example: dual 7.5 with cap 5 gives 5, and
            // dual -2 gives 0.
            value[item] = Math.max(0, Math.min(dual, cap(item)));
        }

        // Monotone fixed point: raise an input's value up to what its recipe's
        // outputs can pay for, capped per item. Values only rise.
        for (int pass = 0; pass < 32; pass++) {
            boolean changed = false;
            for (Recipe recipe : problem.recipes) {
                double out = -recipe.runCost;
                for (int q = 0; q < recipe.outItems.length; q++) {
                    out += recipe.outAmounts[q] * value[recipe.outItems[q]];
                }
                double in = 0;
                for (int q = 0; q < recipe.inItems.length; q++) {
                    in += recipe.inAmounts[q] * value[recipe.inItems[q]];
                }
                for (int q = 0; q < recipe.inItems.length; q++) {
                    int item = recipe.inItems[q];
                    double others = in - recipe.inAmounts[q] * value[item];
                    // Example: run cost 2 makes one unit worth 10 (out = 8) and consumes 2 A at 1
                    // and 1 B at 3 (in = 5). For A, others = 3 and potential = (8 - 3) / 2 = 2.5,
                    // so A rises to 2.5 if its cap allows.
                    double potential = Math.min(cap(item), (out - others) / recipe.inAmounts[q]);
                    if (potential > value[item] + 1e-12) {
                        value[item] = potential;
                        changed = true;
                    }
                }
            }
            if (!changed) {
                break;
            }
        }

        for (int i = 0; i < problem.itemCount; i++) {
            double w = problem.weight[i];
            // The floor keeps the cost positive when the dual is zero; weight 50 gives at least
            // 0.05.
            double v = Math.max(value[i], 1e-3 * w);
            itemCost[i] = problem.craftable[i] ? v * settings.storedIntermediateFactor : v;
        }

        // Recipe column costs: run cost plus a surplus penalty for outputs that
        // have no row. restockValue sums the value of outputs that are in stock
        // and also crafted by the pricing plan.
        for (int p = 0; p < recipeCount; p++) {
            Recipe recipe = problem.recipes.get(p);
            double c = recipe.runCost;
            double restock = 0;
            for (int q = 0; q < recipe.outItems.length; q++) {
                int item = recipe.outItems[q];
                if (rowOfItem[item] < 0) {
                    // Example: 4 units of an output with no row and weight 20 add 0.01 * 20 * 4 =
                    // 0.8 to the run cost.
                    c += settings.surplusPenalty * problem.weight[item] * recipe.outAmounts[q];
                } else if (item != problem.target && problem.available[item] > 0 && madeByPlan[item]) {
                    restock += Math.max(value[item], 1e-3 * problem.weight[item]) * recipe.outAmounts[q];
                }
            }
            // Run cost alone, with no penalty or restock charge, so stock-first plans are measured
            // by their real cost.
            efficiencyCost[p] = recipe.runCost;
            baseCost[p] = c;
            restockValue[p] = restock;
        }
        for (int r = 0; r < rows; r++) {
            int item = rowItem[r];
            if (extractColumn[r] >= 0) {
                // efficiencyCost keeps its surplus columns at 0.
                baseCost[extractColumn[r]] = efficiencyCost[extractColumn[r]] = itemCost[item];
            }
            baseCost[missingColumn[r]] = efficiencyCost[missingColumn[r]] = problem.missingCost[item];
            surplusCost[item] = settings.surplusPenalty * Math.max(value[item], 1e-3 * problem.weight[item]);
            baseCost[surplusColumn[r]] = surplusCost[item];
        }
        // Stock-first costing may overwrite this afterwards; branching and integerCost use
        // whatever is in cost.
        System.arraycopy(baseCost, 0, cost, 0, columnCount);
    }

    /**
     * Stock-first costing: charges recipes for the restock value of what they
     * make, trying weights from 8 downward, and keeps the first weighting whose
     * plan stays within the tolerance of the plain optimum.
     */
    private void chooseStockFirstWeight(long[] demand) {
        boolean any = false;
        for (double r : restockValue) {
            any |= r > 0;
        }
        if (!any || settings.stockFirstTolerance <= 0) {
            return;
        }
        // Baseline: the optimum under the efficiency costs.
        Result plain = solveWith(demand, efficiencyCost, baseLo, baseHi);
        // The baseline and realCost below both use efficiencyCost, so they are comparable.
        double best = plain.objective;
        // Example: optimum 100 with tolerance 0.05 allows up to 105. Math.abs keeps the headroom
        // positive when the optimum is negative.
        double allowed = best + settings.stockFirstTolerance * Math.abs(best) + 1e-9;
        double[] weighted = baseCost.clone();
        // This tries weights 8, 2, 0.5, 0.125 and 1/32. If none fits, cost stays baseCost and
        // stockFirstWeight stays 0.
        for (double weight = 8.0; weight >= 1.0 / 64; weight /= 4.0) {
            for (int p = 0; p < recipeCount; p++) {
                weighted[p] = baseCost[p] + weight * restockValue[p];
            }
            Result result = solveWith(demand, weighted, baseLo, baseHi);
            double realCost = 0;
            for (int j = 0; j < columnCount; j++) {
                realCost += efficiencyCost[j] * result.x[j];
            }
            if (realCost <= allowed) {
                System.arraycopy(weighted, 0, cost, 0, columnCount);
                stockFirstWeight = weight;
                return;
            }
        }
    }

    /** Upper bound on an item's value: its weight if in stock, else its missing cost. */
    private double cap(int item) {
        return problem.available[item] > 0 ? problem.weight[item] : problem.missingCost[item];
    }

    public static Plan plan(Problem problem, Settings settings) {
        // The budget is converted from ms to ns. The deadline is fixed here and inherited by every
        // sub-plan.
        return new Planner(problem, settings, System.nanoTime() + settings.timeBudgetMillis * 1_000_000L, 0).run();
    }

    private Plan run() {
        // Only the target has demand; every other row must balance to zero.
        long[] demand = new long[problem.itemCount];
        demand[problem.target] = problem.targetAmount;
        StringBuilder notes = new StringBuilder();

        price(demand);
        chooseStockFirstWeight(demand);
        long[] runs = integerRuns(demand);
        long[] net = netFlow(runs);

        long[] extract = new long[problem.itemCount];
        long[] missing = new long[problem.itemCount];
        for (int i = 0; i < problem.itemCount; i++) {
            if (i == problem.target) {
                continue;
            }
            long need = -net[i];
            if (need > 0) {
                // A shortfall draws on stock first, and only the rest is booked missing.
                extract[i] = Math.min(need, problem.available[i]);
                missing[i] = need - extract[i];
            }
        }
        // The target is never taken from stock, so its whole shortfall is booked missing.
        if (net[problem.target] < problem.targetAmount) {
            missing[problem.target] = problem.targetAmount - net[problem.target];
        }

        // Execution check: simulate the plan; for each deficit, take more from
        // stock if possible, otherwise plan it with a sub-plan or, at the depth
        // limit, book it missing.
        boolean verified = false;
        for (int round = 0; round < settings.maxSeedRounds; round++) {
            long[] stock = new long[problem.itemCount];
            long[] spare = new long[problem.itemCount];
            for (int i = 0; i < stock.length; i++) {
                // Stock seeds the simulation with everything the plan takes or books missing;
                // spare is the stock not yet assigned.
                stock[i] = extract[i] + missing[i];
                spare[i] = Math.max(0, problem.available[i] - extract[i]);
            }
            ExecutionSimulator.Outcome outcome = ExecutionSimulator.run(problem, runs, stock, spare, itemCost, settings.maxSimulationSteps);
            if (outcome.status == ExecutionSimulator.Status.OK) {
                verified = true;
                break;
            }
            if (outcome.status == ExecutionSimulator.Status.UNVERIFIED) {
                notes.append("execution check hit its step limit; ");
                break;
            }
            // Without a deficit vector there is nothing to patch, and the plan stays unverified.
            if (outcome.deficit == null) {
                break;
            }
            for (int i = 0; i < outcome.deficit.length; i++) {
                long lack = outcome.deficit[i];
                if (lack <= 0) {
                    continue;
                }
                // extract stays within available, because sub-plans only see stock that is still
                // unassigned.
                long lend = Math.min(lack, problem.available[i] - extract[i]);
                if (lend > 0) {
                    extract[i] += lend;
                    lack -= lend;
                }
                if (lack > 0) {
                    if (depth < MAX_SEED_DEPTH) {
                        // Recipes the simulation left waiting are excluded from the sub-plan.
                        seedSubPlan(i, lack, outcome.waiting, runs, extract, missing);
                    } else {
                        missing[i] += lack;
                    }
                }
            }
        }
        if (timedOut) {
            notes.append("time budget reached, rounded up remaining fractions; ");
        }
        if (stockFirstWeight > 0) {
            notes.append("stock-first weight ").append(stockFirstWeight).append("; ");
        }
        notes.append("lp solves: ").append(lpSolves)
                .append(" (").append(lpNanos / 1_000_000).append(" ms, max ")
                .append(lpMaxNanos / 1_000_000).append(" ms");
        if (lpNotOptimal > 0) {
            notes.append(", ").append(lpNotOptimal).append(" stopped early");
        }
        notes.append(')');
        // The target amount is recomputed, since sub-plans may have added runs.
        return new Plan(runs, extract, missing, netFlow(runs)[problem.target], verified, notes.toString());
    }

    /**
     * Plans a shortage of one item with the recipes not blocked in the
     * simulation and merges the result into the main plan.
     */
    private void seedSubPlan(int item, long amount, boolean[] blocked, long[] runs, long[] extract, long[] missing) {
        // mapping.get(k) is the main-plan index of sub-plan recipe k.
        List<Recipe> subRecipes = new ArrayList<>();
        List<Integer> mapping = new ArrayList<>();
        for (int p = 0; p < recipeCount; p++) {
            if (!blocked[p]) {
                subRecipes.add(problem.recipes.get(p));
                mapping.add(p);
            }
        }
        long[] available = new long[problem.itemCount];
        for (int i = 0; i < available.length; i++) {
            // The sub-plan may only use stock that this plan has not already assigned.
            available[i] = Math.max(0, problem.available[i] - extract[i]);
        }
        Problem sub = new Problem(problem.itemCount, item, amount, available,
                problem.weight, problem.craftable, problem.missingCost, subRecipes, problem.itemNames);
        Plan subPlan = new Planner(sub, settings, deadline, depth + 1).run();
        for (int k = 0; k < subRecipes.size(); k++) {
            runs[mapping.get(k)] += subPlan.runs[k];
        }
        for (int i = 0; i < problem.itemCount; i++) {
            extract[i] += subPlan.extract[i];
            missing[i] += subPlan.missing[i];
        }
    }

    /** Exact signed net flow of a run vector (negative = short even before extraction). */
    private long[] netFlow(long[] runs) {
        long[] net = new long[problem.itemCount];
        for (int p = 0; p < recipeCount; p++) {
            long x = runs[p];
            if (x == 0) {
                continue;
            }
            Recipe recipe = problem.recipes.get(p);
            for (int q = 0; q < recipe.outItems.length; q++) {
                // The Exact methods throw ArithmeticException on long overflow instead of
                // wrapping.
                net[recipe.outItems[q]] = Math.addExact(net[recipe.outItems[q]], Math.multiplyExact(x, recipe.outAmounts[q]));
            }
            for (int q = 0; q < recipe.inItems.length; q++) {
                net[recipe.inItems[q]] = Math.subtractExact(net[recipe.inItems[q]], Math.multiplyExact(x, recipe.inAmounts[q]));
            }
        }
        return net;
    }

    /**
     * Rounds the LP relaxation up to whole runs, improves on it by
     * branch-and-bound over small fractional run counts, then repairs
     * shortages.
     */
    private long[] integerRuns(long[] demand) {
        double[] lo = baseLo.clone();
        double[] hi = baseHi.clone();
        Result root = solve(demand, lo, hi);
        best = roundUp(root);
        bestCost = integerCost(best, demand);
        // The incumbent is the rounded-up root, so branching can only improve on it.
        branchNodes = 0;
        // Use a smaller node budget when the relaxation already books a
        // non-target item as missing.
        nodeLimit = settings.maxBranchNodes;
        for (int r = 0; r < rowItem.length; r++) {
            // 1e-6 separates booked shortages from LP noise.
            if (rowItem[r] != problem.target && root.x[missingColumn[r]] > 1e-6) {
                nodeLimit = Math.min(nodeLimit, 200);
                break;
            }
        }
        branch(demand, lo, hi, root);
        repair(demand);
        return best;
    }

    /**
     * Tries to remove shortages from the best run vector: first by pinning
     * runs at no less than their current counts and re-solving, then by also
     * capping recipes that consume a short item below their current count.
     * The result is kept if it is cheaper.
     */
    private void repair(long[] demand) {
        // The pass without capConsumers runs first; the consumer-capping pass runs only if
        // shortages remain.
        for (boolean capConsumers : new boolean[] {false, true}) {
            if (!hasMissingInputs(best, demand)) {
                return;
            }
            double[] lo = baseLo.clone();
            double[] hi = baseHi.clone();
            long[] current = best;
            // lo and hi tighten cumulatively over at most 40 rounds.
            for (int round = 0; round < 40; round++) {
                boolean[] shortages = deficits(current, demand);
                if (shortages == null) {
                    break;
                }
                for (int p = 0; p < recipeCount; p++) {
                    if (capConsumers && consumesAny(p, shortages) && current[p] > 0) {
                        hi[p] = Math.min(hi[p], current[p] - 1);
                        // This keeps lo <= hi after lowering hi.
                        lo[p] = Math.min(lo[p], hi[p]);
                    } else {
                        // Runs are pinned at no less than their current count, never above hi.
                        lo[p] = Math.min(Math.max(lo[p], current[p]), hi[p]);
                    }
                }
                current = roundUp(solve(demand, lo, hi));
            }
            double cost = integerCost(current, demand);
            // Only a strictly cheaper result (by more than 1e-9) replaces best.
            if (cost < bestCost - 1e-9) {
                best = current;
                bestCost = cost;
            }
        }
    }

    private boolean consumesAny(int p, boolean[] items) {
        for (int in : problem.recipes.get(p).inItems) {
            if (items[in]) {
                return true;
            }
        }
        return false;
    }

    /** Non-target items whose shortfall exceeds what is available; null if none. */
    private boolean[] deficits(long[] runs, long[] demand) {
        long[] net = netFlow(runs);
        // Stays null if nothing is short, which hasMissingInputs relies on.
        boolean[] lacking = null;
        for (int item : rowItem) {
            if (item == problem.target) {
                continue;
            }
            if (demand[item] - net[item] > problem.available[item]) {
                if (lacking == null) {
                    lacking = new boolean[problem.itemCount];
                }
                lacking[item] = true;
            }
        }
        return lacking;
    }

    private boolean hasMissingInputs(long[] runs, long[] demand) {
        return deficits(runs, demand) != null;
    }

    private void branch(long[] demand, double[] lo, double[] hi, Result node) {
        long[] rounded = roundUp(node);
        double roundedCost = integerCost(rounded, demand);
        // Every node's rounding is a feasible integer plan, so it may improve the incumbent.
        if (roundedCost < bestCost) {
            best = rounded;
            bestCost = roundedCost;
        }
        // Prune when the relaxation cannot beat the incumbent by a small margin.
        if (node.objective >= bestCost - Math.max(1e-7, 1e-4 * Math.abs(bestCost))) {
            return;
        }
        int pick = -1;
        double pickFraction = 0;
        for (int p = 0; p < recipeCount; p++) {
            double x = node.x[p];
            // Runs at or above the threshold keep their up-rounding and are never branched.
            if (isIntegral(x) || x >= settings.bigRunThreshold) {
                continue;
            }
            // This picks the most fractional run: 3.4 scores 0.4 and 3.7 scores 0.3.
            double fraction = Math.min(x - Math.floor(x), Math.ceil(x) - x);
            if (fraction > pickFraction) {
                pickFraction = fraction;
                pick = p;
            }
        }
        if (pick < 0) {
            return; // no small fractional run left to branch on
        }
        // Hitting the node limit or the deadline marks the plan timed out; unexplored fractions
        // keep the rounded-up incumbent.
        if (++branchNodes > nodeLimit || System.nanoTime() > deadline) {
            timedOut = true;
            return;
        }
        double x = node.x[pick];
        double[] downLo = lo.clone();
        double[] downHi = hi.clone();
        downHi[pick] = Math.floor(x);
        double[] upLo = lo.clone();
        double[] upHi = hi.clone();
        upLo[pick] = Math.floor(x) + 1;
        Result down = solve(demand, downLo, downHi);
        // The up child is skipped when floor(x) + 1 exceeds the upper bound. The down child always
        // exists because x >= lo.
        Result up = upLo[pick] <= upHi[pick] ? solve(demand, upLo, upHi) : null;
        // Explore the cheaper child first so the incumbent tightens early.
        if (up == null || down.objective <= up.objective) {
            branch(demand, downLo, downHi, down);
            if (up != null) {
                branch(demand, upLo, upHi, up);
            }
        } else {
            branch(demand, upLo, upHi, up);
            branch(demand, downLo, downHi, down);
        }
    }

    private long[] roundUp(Result result) {
        long[] runs = new long[recipeCount];
        for (int p = 0; p < recipeCount; p++) {
            double x = result.x[p];
            // Near-integers round to nearest and others round up: 2.00005 gives 2 and 2.3 gives 3.
            // The 1e-7 stops values like 2.0000001 from rounding up to 3.
            runs[p] = isIntegral(x) ? Math.round(x) : (long) Math.ceil(x - 1e-7);
            if (runs[p] < 0) {
                runs[p] = 0;
            }
        }
        return runs;
    }

    /**
     * Cost of an integer run vector under the current column costs: run costs,
     * stock and missing costs for shortfalls, and the surplus cost of leftovers.
     */
    private double integerCost(long[] runs, long[] demand) {
        long[] net = netFlow(runs);
        double total = 0;
        for (int p = 0; p < recipeCount; p++) {
            total += runs[p] * cost[p];
        }
        for (int item : rowItem) {
            long need = demand[item] - net[item];
            if (need > 0) {
                // The target is never taken from stock; its shortfall is costed as missing.
                long take = item == problem.target ? 0 : Math.min(need, problem.available[item]);
                total += take * itemCost[item] + (need - take) * problem.missingCost[item];
            } else {
                // need <= 0 here, so this adds the surplus cost of leftovers.
                total -= need * surplusCost[item];
            }
        }
        return total;
    }

    private Result solve(long[] demand, double[] lo, double[] hi) {
        return solveWith(demand, cost, lo, hi);
    }

    private Result solveWith(long[] demand, double[] costs, double[] lo, double[] hi) {
        lpSolves++;
        int rows = rowItem.length;
        double[] b = new double[rows];
        int[] basis = new int[rows];
        for (int r = 0; r < rows; r++) {
            int item = rowItem[r];
            // Tiny deterministic demand perturbation to break ties between
            // degenerate solutions.
            double perturbation = 1e-9 * (1 + (long) r * 7919 % 101);
            // Zero demand is pushed negative, so a balanced row asks for a tiny surplus.
            b[r] = demand[item] > 0 ? demand[item] + perturbation : demand[item] - perturbation;
            double rhs = b[r];
            for (int p = 0; p < recipeCount; p++) {
                // Only recipe columns can have nonzero lower bounds, so only they shift the
                // right-hand side.
                if (lo[p] != 0 && matrix[r][p] != 0) {
                    rhs -= matrix[r][p] * lo[p];
                }
            }
            // The starting basis uses missing (+1) when rhs >= 0 and surplus (-1) otherwise, so
            // the basic value is nonnegative.
            basis[r] = rhs >= 0 ? missingColumn[r] : surplusColumn[r];
        }
        long started = System.nanoTime();
        // Each solve gets at least 200 ms, even past the plan deadline.
        long lpDeadline = Math.max(deadline, started + 200_000_000L);
        Result result = BoundedSimplex.solve(matrix, b, costs, lo, hi, basis, lpDeadline);
        long took = System.nanoTime() - started;
        lpNanos += took;
        lpMaxNanos = Math.max(lpMaxNanos, took);
        if (!result.optimal) {
            lpNotOptimal++;
        }
        return result;
    }

    private static boolean isIntegral(double x) {
        // Values within 1e-4 of a whole number count as integral for branching and rounding.
        return Math.abs(x - Math.rint(x)) < 1e-4;
    }

    /**
     * Copy of the row order, indexed by row.
     */
    List<Integer> rowItems() {
        List<Integer> list = new ArrayList<>();
        for (int item : rowItem) {
            list.add(item);
        }
        return list;
    }
}
