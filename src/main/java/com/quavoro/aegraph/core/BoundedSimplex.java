package com.quavoro.aegraph.core;

/**
 * Primal simplex for {@code min cost . x  s.t.  A x = b,  lower <= x <= upper}
 * with finite lower bounds. Implemented on the standard reduced tableau, so
 * general bounds need no constraint rows: a nonbasic variable sits at one of
 * its bounds (AT_LOWER / AT_UPPER) and the ratio test accounts for both the
 * basic variables colliding with their bounds and the entering variable
 * colliding with its opposite bound (a "bound flip"). Upper bounds may be
 * {@link #INF}. Pricing is Dantzig, cycling is broken by Bland after a streak
 * of degenerate pivots. Dense tableau. A start basis column must be +-1 in its row,
 * and the start basis must be feasible.
 */
final class BoundedSimplex {

    /**
     * Marks an absent upper bound. The ratio test skips rows whose basic variable has no upper
     * bound, and a step length left at INF means the LP is unbounded.
     */
    static final double INF = Double.POSITIVE_INFINITY;

    /**
     * Tableau entries at or below this magnitude count as zero in the ratio test, so tiny entries
     * never become pivots.
     */
    private static final double PIVOT_TOL = 1e-9;
    /**
     * A reduced cost must beat this margin before its variable may enter, which keeps rounding
     * noise from driving pivots.
     */
    private static final double COST_TOL = 1e-7;

    private static final byte AT_LOWER = 0;
    private static final byte AT_UPPER = 1;
    private static final byte BASIC = 2;

    static final class Result {
        final double[] x;
        final double objective;
        final boolean optimal;
        /** Final reduced costs (cost minus pi.A). */
        final double[] reducedCosts;

        Result(final double[] x, final double objective, final boolean optimal, final double[] reducedCosts) {
            this.x = x;
            this.objective = objective;
            this.optimal = optimal;
            this.reducedCosts = reducedCosts;
        }
    }

    private BoundedSimplex() {
    }

    /**
     * Primal solve from a feasible start basis (every nonbasic variable at its
     * lower bound). Stops at optimality, the iteration cap or the deadline;
     * {@code optimal} tells which.
     */
    static Result solve(double[][] a, double[] b, final double[] cost, final double[] lower,
                        final double[] upper, final int[] startBasis, final long deadlineNanos) {
        final int m = a.length;
        final int n = cost.length;
        // Cloned so the caller's basis array is left untouched.
        final int[] basis = startBasis.clone();
        final byte[] status = new byte[n];
        for (int r = 0; r < m; r++) {
            status[basis[r]] = BASIC;
        }

        // Tableau rows. Basic values beta_r = b_r - sum_{nonbasic} t_rj*x_j, where
        // every nonbasic x_j starts at its lower bound.
        final double[][] t = new double[m][];
        final double[] beta = new double[m];
        for (int r = 0; r < m; r++) {
            // Cloned so the caller's matrix is never modified by the pivots.
            final double[] row = a[r].clone();
            // Normalize so the basic column reads +1.
            final double piv = row[basis[r]];
            if (Math.abs(Math.abs(piv) - 1) > 1e-12) {
                throw new IllegalArgumentException("Start basis column is not a unit column at row " + r);
            }
            double bb = b[r];
            if (piv < 0) {
                for (int j = 0; j < n; j++) {
                    row[j] = -row[j];
                }
                bb = -bb;
            }
            for (int j = 0; j < n; j++) {
                if (status[j] == BASIC || row[j] == 0) {
                    continue;
                }
                // Moves each nonbasic lower bound to the right-hand side. For example, row x0 +
                // 2*x1 = 10 with x1 at its lower bound 3 gives beta = 4.
                if (lower[j] != 0) {
                    bb -= row[j] * lower[j];
                }
            }
            t[r] = row;
            beta[r] = bb;
            final int basicJ = basis[r];
            // Allows 1e-6 of slack, so a start basis that is off only by rounding is still
            // accepted.
            if (beta[r] < lower[basicJ] - 1e-6 || beta[r] > upper[basicJ] + 1e-6) {
                throw new IllegalArgumentException("Start basis is infeasible at row " + r + ": " + beta[r]);
            }
        }

        // Reduced costs d_j = c_j - sum_r c_basis[r] * t_rj, priced against the start basis.
        final double[] d = cost.clone();
        for (int r = 0; r < m; r++) {
            final double cb = cost[basis[r]];
            if (cb == 0) {
                continue;
            }
            final double[] row = t[r];
            for (int j = 0; j < n; j++) {
                if (row[j] != 0) {
                    d[j] -= cb * row[j];
                }
            }
        }

        // The cap grows with problem size. For example, m = 10 and n = 50 allow 23,600 pivots.
        final int maxIter = 20_000 + 60 * (m + n);
        final int[] touched = new int[n];
        int degenerateStreak = 0;
        boolean optimal = false;
        for (int iter = 0; iter < maxIter; iter++) {
            // Deadline checked only every 32 pivots.
            if ((iter & 31) == 0 && System.nanoTime() > deadlineNanos) {
                break;
            }
            // After 41 pivots in a row that do not move, the lowest eligible index enters and
            // leaving ties go to the lowest basic index. One step that moves resets the streak.
            final boolean useBland = degenerateStreak > 40;
            int enter = -1;
            double bestMerit = 0;
            for (int j = 0; j < n; j++) {
                final byte s = status[j];
                if (s == BASIC) {
                    continue;
                }
                double merit;
                if (s == AT_LOWER) { // profitable to raise while it improves
                    // A fixed variable (upper <= lower) is never raised from its lower bound.
                    if (d[j] >= -COST_TOL || upper[j] <= lower[j]) {
                        continue;
                    }
                    merit = -d[j];
                } else { // AT_UPPER: helps to lower once reduced cost turns positive
                    if (d[j] <= COST_TOL) {
                        continue;
                    }
                    merit = d[j];
                }
                if (useBland) {
                    enter = j;
                    break;
                }
                if (merit > bestMerit) {
                    bestMerit = merit;
                    enter = j;
                }
            }
            if (enter < 0) {
                optimal = true;
                break;
            }
            // +1 raises the entering variable from its lower bound; -1 lowers it from its upper
            // bound.
            final double sd = status[enter] == AT_LOWER ? 1 : -1;
            double theta = upper[enter] - lower[enter]; // bound-flip distance

            int rOut = -1;
            boolean leaveToUpper = false;
            for (int r = 0; r < m; r++) {
                // beta_r falls by slope for each unit step. A positive slope pushes the basic
                // variable toward its lower bound, a negative one toward its upper bound.
                final double slope = t[r][enter] * sd;
                if (slope > PIVOT_TOL) {
                    final int bj = basis[r];
                    double mx = (beta[r] - lower[bj]) / slope;
                    // A basic value slightly outside its bound would give a negative ratio.
                    // Clamping it to zero turns that into a step that does not move instead of a
                    // backward step.
                    if (mx < 0) {
                        mx = 0;
                    }
                    if (mxBetter(mx, theta, r, rOut, slope, t, enter, basis, useBland)) {
                        theta = mx;
                        rOut = r;
                        leaveToUpper = false;
                    }
                } else if (slope < -PIVOT_TOL) {
                    final int bj = basis[r];
                    if (upper[bj] == INF) { // slope is negative: beta only rises
                        continue;
                    }
                    double mx = (upper[bj] - beta[r]) / -slope;
                    if (mx < 0) {
                        mx = 0;
                    }
                    if (mxBetter(mx, theta, r, rOut, slope, t, enter, basis, useBland)) {
                        theta = mx;
                        rOut = r;
                        leaveToUpper = true;
                    }
                }
            }
            if (theta == INF) {
                // An entering column with no leaving row and no finite bound flip is an unbounded ray.
                throw new IllegalStateException("LP is unbounded");
            }
            // Steps of at most 1e-12 leave beta unchanged and count toward the Bland streak.
            if (theta > 1e-12) {
                degenerateStreak = 0;
                for (int r = 0; r < m; r++) {
                    final double e = t[r][enter];
                    if (e != 0) {
                        beta[r] -= e * sd * theta;
                    }
                }
            } else {
                degenerateStreak++;
            }

            // No row blocked before the entering variable's own opposite bound. Beta has already
            // been moved by the full distance.
            if (rOut < 0) {
                // Bound flip: no basis change, d unchanged.
                status[enter] = status[enter] == AT_LOWER ? AT_UPPER : AT_LOWER;
                continue;
            }

            // The entering variable's value after the step. For example, lower bound 2 and theta 3
            // give 5.
            final double newBeta = sd > 0 ? lower[enter] + theta : upper[enter] - theta;
            final int leaving = basis[rOut];
            // The leaving variable becomes nonbasic at the bound it just reached.
            status[leaving] = leaveToUpper ? AT_UPPER : AT_LOWER;
            basis[rOut] = enter;
            status[enter] = BASIC;

            // Pivot on (rOut, enter); only the nonzero columns of the pivot row
            // are swept through the other rows and the reduced costs.
            final double[] pr = t[rOut];
            final double p = pr[enter];
            int tc = 0;
            // The pivot row is divided first, so the sweeps below read the normalized values. Only
            // its nonzero columns are recorded in touched.
            for (int j = 0; j < n; j++) {
                if (pr[j] != 0) {
                    pr[j] /= p;
                    touched[tc++] = j;
                }
            }
            pr[enter] = 1;
            for (int r = 0; r < m; r++) {
                if (r == rOut) {
                    continue;
                }
                final double[] row = t[r];
                final double f = row[enter];
                if (f == 0) {
                    continue;
                }
                for (int k = 0; k < tc; k++) {
                    final int j = touched[k];
                    row[j] -= f * pr[j];
                }
                row[enter] = 0; // exact
            }
            final double f = d[enter];
            if (f != 0) {
                for (int k = 0; k < tc; k++) {
                    final int j = touched[k];
                    d[j] -= f * pr[j];
                }
                d[enter] = 0; // exact
            }
            // Set last, because the other rows' beta were already moved during the step.
            beta[rOut] = newBeta;
        }

        final double[] x = new double[n];
        for (int j = 0; j < n; j++) {
            x[j] = status[j] == AT_UPPER ? upper[j] : lower[j];
        }
        for (int r = 0; r < m; r++) {
            final int bj = basis[r];
            // Clamp basic values into their bounds so rounding dust is not reported.
            x[bj] = Math.max(lower[bj], Math.min(upper[bj], beta[r]));
        }
        double obj = 0;
        for (int j = 0; j < n; j++) {
            // Zero entries are skipped, so a zero x adds nothing even when its cost is not finite.
            if (x[j] != 0) {
                obj += cost[j] * x[j];
            }
        }
        // Reduced costs are relative to the final basis. The array is the working copy, not the
        // caller's cost.
        return new Result(x, obj, optimal, d);
    }

    /** Tie-band better-leave test: strictly lower ratio wins, near-ties break by Bland index or pivot size. */
    private static boolean mxBetter(final double mx, final double theta, final int r, final int rOut,
                                     final double slope, final double[][] t, final int enter,
                                     final int[] basis, final boolean useBland) {
        // Ratios within 1e-12 count as tied. With no row chosen yet, a tie with the bound-flip
        // distance keeps the flip.
        if (mx < theta - 1e-12) {
            return true;
        }
        if (mx > theta + 1e-12 || rOut < 0) {
            return false;
        }
        return useBland
                ? basis[r] < basis[rOut]
                : Math.abs(slope) > Math.abs(t[rOut][enter]);
    }
}
