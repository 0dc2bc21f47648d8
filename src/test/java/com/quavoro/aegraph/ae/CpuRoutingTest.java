/*
 * Tests how crafting requests are routed between two CPUs on one ME network: a plain CPU and a
 * second one built from a crafting storage block with a Graph Co-Processor on top. Each test
 * builds the network with routed, then finds the CPUs with plain (the first CPU the crafting grid
 * lists) and graph (the cluster of the co-processor tile). Both helpers therefore depend on the
 * block positions that routed uses. The tests check which CPU takes a job, what a busy
 * co-processor CPU tells the player, that the plain CPU refuses a graph-only job, and the
 * co-processor count.
 */
package com.quavoro.aegraph.ae;

import static com.quavoro.aegraph.ae.GraphCraftingTest.FLINT;
import static com.quavoro.aegraph.ae.GraphCraftingTest.GRAVEL;
import static com.quavoro.aegraph.ae.GraphCraftingTest.SAND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import appeng.api.AEApi;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.security.PlayerSource;
import appeng.tile.crafting.TileCraftingTile;

import com.quavoro.aegraph.AEGraphMod;
import com.quavoro.aegraph.GameRunner;
import com.quavoro.aegraph.Network;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 5: graph jobs go to a free co-processor CPU, other CPUs run AE2's plan, co-processors accelerate. */
@RunWith(GameRunner.class)
public class CpuRoutingTest {

    /** The flint network with a plain CPU, listed first, and a co-processor CPU on top of its drive. */
    private static Network routed(final ItemStack stock) {
        final Network n = new Network(false,
            new Network.Process(new ItemStack[]{GRAVEL}, FLINT, SAND),
            new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150354_m, 2)}, FLINT));
        // The 1k storage with the co-processor above it at x + 2 forms the second CPU; the two
        // ticks let it form and join the grid before the stock is injected.
        n.world.func_147465_d(n.x + 2, n.y + 1, n.z,
            AEApi.instance().definitions().blocks().craftingStorage1k().maybeBlock().get(), 0, 3);
        n.world.func_147465_d(n.x + 2, n.y + 2, n.z, AEGraphMod.coprocessor, 0, 3);
        Network.tick(2);
        n.inject(stock);
        return n;
    }

    private static ICraftingCPU plain(final Network n) {
        return n.crafting().getCpus().iterator().next();
    }

    private static ICraftingCPU graph(final Network n) {
        // Reads the cluster through the co-processor tile at y + 2, the same spot where routed
        // places it.
        return ((TileCraftingTile) n.world.func_147438_o(n.x + 2, n.y + 2, n.z)).getCluster();
    }

    @Test
    public void theFreeCoprocessorCpuIsChosenOverAE2sPick() throws Exception {
        final Network n = routed(new ItemStack(Blocks.field_150351_n, 40));
        assertNotSame(graph(n), plain(n));
        final ICraftingLink link = n.craft(FLINT, 9);
        // The job must land on the co-processor CPU even though the plain one is free.
        assertTrue(graph(n).isBusy());
        assertFalse(plain(n).isBusy());
        assertTrue(Network.tickUntil(link::isDone, 400));
        Network.tick(2);
        // Nine flint: 6 gravel runs give 6 flint and 6 sand, then 3 runs of 2 sand use all 6 sand
        // for 3 more flint, so 40 - 6 = 34 gravel stays and no sand is left.
        assertEquals(9, n.stored(FLINT));
        assertEquals(34, n.stored(GRAVEL));
        assertEquals(0, n.stored(SAND));
    }

    @Test
    public void aBusyCoprocessorCpuIsToldAndAPlainCpuRunsAE2sPlan() throws Exception {
        final Network n = routed(new ItemStack(Blocks.field_150351_n, 40));
        // A run interval of 1 << 30 ticks keeps every process from finishing, so the first job
        // still holds the co-processor CPU when the second one is submitted.
        n.processes.forEach(p -> p.every = 1 << 30);
        final ICraftingLink first = n.craft(FLINT, 9);
        final EntityPlayerMP player = new EntityPlayerMP(n.world, "crafter");
        final PlayerSource src = new PlayerSource(player, n.iface);
        // A null CPU lets the grid choose; the player source gives the busy notice a chat log to
        // land in.
        final ICraftingLink second = n.crafting().submitJob(n.plan(src, FLINT, 3), null, null, false, src);
        assertEquals(1, player.chatMessages.size());
        assertEquals("[AE Graph] All Graph Co-Processor CPUs are busy or too small for this job.",
            player.chatMessages.get(0).func_150260_c());
        assertTrue(plain(n).isBusy());

        // An interval of 0 lets the processes run again so both jobs can finish.
        n.processes.forEach(p -> p.every = 0);
        assertTrue(Network.tickUntil(() -> first.isDone() && second.isDone(), 600));
        Network.tick(2);
        // 9 + 3 = 12 flint; the plain CPU's plan makes 3 flint from 3 gravel and keeps the 3 sand
        // they yield, so gravel drops to 40 - 6 - 3 = 31 and 3 sand stays.
        assertEquals(12, n.stored(FLINT));
        assertEquals(31, n.stored(GRAVEL));
        assertEquals(3, n.stored(SAND));
    }

    @Test
    public void aPlainCpuRefusesAGraphJobThatAE2CanOnlySimulate() throws Exception {
        final Network n = routed(new ItemStack(Blocks.field_150354_m, 4));
        // From 4 sand the plan makes 2 flint with two runs of 2 sand, and it is not a simulation.
        final ICraftingJob job = n.plan(n.source, FLINT, 2);
        assertFalse(job.isSimulation());
        // Naming the plain CPU makes submitJob return null, and both CPUs stay idle with the sand
        // untouched.
        assertNull(n.crafting().submitJob(job, null, plain(n), false, n.source));
        assertFalse(plain(n).isBusy());
        assertFalse(graph(n).isBusy());
        assertEquals(4, n.stored(SAND));
    }

    @Test
    public void eachCoprocessorAcceleratesItsCpuOnce() {
        final Network n = routed(SAND);
        assertEquals(0, plain(n).getCoProcessors());
        // One co-processor block counts as 64 co-processors; a second block stacked at y + 3
        // doubles the count to 128 once the cluster re-forms.
        assertEquals(64, graph(n).getCoProcessors());
        n.world.func_147465_d(n.x + 2, n.y + 3, n.z, AEGraphMod.coprocessor, 0, 3);
        Network.tick(3);
        assertEquals(128, graph(n).getCoProcessors());
    }
}
