package com.quavoro.aegraph.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Bounded simplex: an entering variable flips to its upper bound instead of pivoting. */
public class BoundedSimplexTest {

    @Test
    public void upperBoundFlipReachesOptimum() {
        // min -x - 2y  s.t.  x + y + s = 4,  y <= 1: y flips to 1, then x enters the basis at 3.
        double inf = BoundedSimplex.INF;
        // Column 2, the slack s, opens as the basis; only y has a finite upper bound, 1.
        BoundedSimplex.Result r = BoundedSimplex.solve(new double[][] {{1, 1, 1}}, new double[] {4},
                new double[] {-1, -2, 0}, new double[3], new double[] {inf, 1, inf}, new int[] {2}, Long.MAX_VALUE);
        assertTrue(r.optimal);
        // -3 - 2 * 1 = -5.
        assertEquals(-5, r.objective, 1e-9);
        assertArrayEquals(new double[] {3, 1, 0}, r.x, 1e-9);
    }
}
