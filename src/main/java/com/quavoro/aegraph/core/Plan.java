package com.quavoro.aegraph.core;

/** The solved plan for one target. */
public final class Plan {
    /** Craft run count per recipe, indexed by recipe. */
    public final long[] runs;
    /** Amounts the plan takes directly, indexed by item. */
    public final long[] extract;
    /** Amounts the plan is short of, indexed by item. */
    public final long[] missing;
    /** Expected produced amount of the target item. */
    public final long targetProduced;

    /** false when the craft counts could not be verified in the CPU's execution order. */
    public final boolean executionVerified;
    /** Free-form notes appended to the description. */
    public final String notes;

    /**
     * The arrays are held as passed, so later changes by the caller show through.
     */
    public Plan(final long[] runs, final long[] extract, final long[] missing, final long targetProduced,
                final boolean executionVerified, final String notes) {
        this.runs = runs;
        this.extract = extract;
        this.missing = missing;
        this.targetProduced = targetProduced;
        this.executionVerified = executionVerified;
        this.notes = notes;
    }

    /**
     * Only positive entries count as missing.
     */
    public boolean hasMissing() {
        for (final long m : missing) {
            if (m > 0) {
                return true;
            }
        }
        return false;
    }

    public long totalRuns() {
        long sum = 0;
        for (final long r : runs) {
            sum += r;
        }
        return sum;
    }

    /** Multi-line human-readable summary. */
    public String describe(final Problem p) {
        // p must be the problem this plan was solved for. Run and item indexes are looked up in
        // its recipes and names.
        final StringBuilder sb = new StringBuilder();
        sb.append("Plan for ").append(p.targetAmount).append(" x ").append(p.name(p.target))
                .append(" (produces ").append(targetProduced).append(")\n");
        for (int r = 0; r < runs.length; r++) {
            // Recipes with zero runs are left out of the summary, as are zero takes and zero
            // shortfalls below.
            if (runs[r] > 0) {
                final Recipe x = p.recipes.get(r);
                sb.append("  run ").append(runs[r]).append(" x [");
                for (int q = 0; q < x.inItems.length; q++) {
                    if (q > 0) {
                        sb.append(", ");
                    }
                    sb.append(x.inAmounts[q]).append(' ').append(p.name(x.inItems[q]));
                }
                sb.append("] -> [");
                for (int q = 0; q < x.outItems.length; q++) {
                    if (q > 0) {
                        sb.append(", ");
                    }
                    sb.append(x.outAmounts[q]).append(' ').append(p.name(x.outItems[q]));
                }
                sb.append("]\n");
            }
        }
        for (int i = 0; i < extract.length; i++) {
            if (extract[i] > 0) {
                sb.append("  take ").append(extract[i]).append(' ').append(p.name(i)).append('\n');
            }
        }
        for (int i = 0; i < missing.length; i++) {
            if (missing[i] > 0) {
                sb.append("  MISSING ").append(missing[i]).append(' ').append(p.name(i)).append('\n');
            }
        }
        if (!executionVerified) {
            sb.append("  (execution order could not be fully verified)\n");
        }
        // A null or empty note adds no line.
        if (notes != null && !notes.isEmpty()) {
            sb.append("  ").append(notes).append('\n');
        }
        return sb.toString();
    }
}
