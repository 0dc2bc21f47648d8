package com.quavoro.aegraph.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

/** Execution check: a stuck schedule and the cheapest deficit that unblocks it. */
public class ExecutionSimulatorTest {

    @Test
    public void stuckScheduleReportsCheapestUnblock() {
        // 0 a, 1 b, 2 c, 3 x. Runs: 2 x (a -> b), then 3 b -> x and 2 c -> x once each; stock 2 a.
        // After the a -> b runs, b lacks 1 (craftable elsewhere: 2*1+1 = 3) and c lacks 2 (spare: 2*2 = 4).
        Recipe ab = new Recipe(new int[] {0}, new long[] {1}, new int[] {1}, new long[] {1}, 1, 0, null);
        Recipe bx = new Recipe(new int[] {1}, new long[] {3}, new int[] {3}, new long[] {1}, 1, 1, null);
        Recipe cx = new Recipe(new int[] {2}, new long[] {2}, new int[] {3}, new long[] {1}, 1, 2, null);
        Problem p = new Problem(4, 3, 2, new long[4], new double[4], new boolean[4], new double[] {5, 5, 5, 5},
                Arrays.asList(ab, bx, cx), null);
        // Both a -> b runs go through on the 2 stored a, giving 2 b; the x recipes then wait for 3
        // b and 2 c.
        ExecutionSimulator.Outcome out = ExecutionSimulator.run(p, new long[] {2, 1, 1}, new long[] {2, 0, 0, 0},
                new long[] {0, 0, 2, 0}, new double[] {1, 1, 2, 1}, 1000);
        assertEquals(ExecutionSimulator.Status.STUCK, out.status);
        // Recipe 0 finished its runs; recipes 1 and 2 are left waiting for inputs.
        assertArrayEquals(new boolean[] {false, true, true}, out.waiting);
        // Unblocking through b costs 3 against 4 through c, so only b's one missing unit is
        // reported.
        assertArrayEquals(new long[] {0, 1, 0, 0}, out.deficit);
    }
}
