/*
 * Tests the CPU stabilizer on small networks: slowNetwork has a slow machine that yields a
 * byproduct, and torchNetwork has a log process that really returns fewer sticks than its pattern
 * promises. held sums what every CPU cluster holds as stored items, while stored reads ME storage,
 * so each test can tell whether an item sits in a CPU or has gone back to storage. Some tests
 * change the static AEGraphConfig values returnUnneededItems and stallSeconds and restore them in
 * finally blocks, because later tests read the same fields. logged reads Game.LOG from an index
 * taken before the job, so each check counts only lines the current test caused.
 */
package com.quavoro.aegraph.ae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import appeng.api.AEApi;
import appeng.api.networking.crafting.CraftingItemList;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IItemList;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.util.item.AEItemStack;

import com.quavoro.aegraph.AEGraphConfig;
import com.quavoro.aegraph.Game;
import com.quavoro.aegraph.GameRunner;
import com.quavoro.aegraph.Network;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 8: the CPU stabilizer returns unneeded items, recovers stalls, and finished jobs complete. */
@RunWith(GameRunner.class)
public class CpuStabilizerTest {

    static final ItemStack BRICK = new ItemStack(Items.field_151130_bT);
    static final ItemStack DUST = new ItemStack(Items.field_151114_aO);
    static final ItemStack STICK = new ItemStack(Items.field_151055_y);
    /**
     * Damage 1 selects the charcoal variant of the coal item.
     */
    static final ItemStack CHARCOAL = new ItemStack(Items.field_151044_h, 1, 1);
    static final ItemStack TORCH = new ItemStack(Blocks.field_150478_aa);
    static final ItemStack BRICK_BLOCK = new ItemStack(Blocks.field_150336_V);
    static final ItemStack FLINT = new ItemStack(Items.field_151145_ak);

    /** Netherrack gives a nether brick and a glowstone dust, one run every 10 ticks. */
    private static Network slowNetwork() {
        final Network.Process slow = new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150424_aL)},
            BRICK, DUST);
        // Ten ticks per run keeps the job going long enough to watch items while it runs.
        slow.every = 10;
        final Network n = new Network(true, slow);
        n.inject(new ItemStack(Blocks.field_150424_aL, 8));
        return n;
    }

    /** A log gives charcoal and 1 stick, though its pattern promises 2; 2 sticks make a torch. */
    private static Network torchNetwork(final int logs) {
        final ItemStack twoSticks = new ItemStack(Items.field_151055_y, 2);
        final Network.Process log =
            new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150364_r)}, CHARCOAL, twoSticks);
        // real replaces what the machine actually returns: one stick instead of the two the
        // pattern promises, so every log run leaves the CPU one stick short.
        log.real = new ItemStack[]{CHARCOAL, STICK};
        final Network n = new Network(true, log, new Network.Process(new ItemStack[]{twoSticks}, TORCH));
        n.inject(new ItemStack(Blocks.field_150364_r, logs));
        return n;
    }

    private static long held(final Network n, final ItemStack what) {
        // A new list on each call, so the total covers every CPU cluster for this call only.
        final IItemList<IAEItemStack> list = AEApi.instance().storage().createItemList();
        for (ICraftingCPU cpu : n.crafting().getCpus()) {
            ((CraftingCPUCluster) cpu).getListOfItem(list, CraftingItemList.STORED);
        }
        // findPrecise matches both item and damage, so charcoal is not counted as coal; an absent
        // entry counts as 0.
        final IAEItemStack s = list.findPrecise(AEItemStack.create(what));
        return s == null ? 0 : s.getStackSize();
    }

    private static boolean busy(final Network n) {
        return n.crafting().getCpus().stream().anyMatch(ICraftingCPU::isBusy);
    }

    /** The lines logged since {@code from} that contain {@code text}. */
    private static List<String> logged(final int from, final String text) {
        // Holds the log's lock while the subList view, which is backed by the live list, is
        // filtered and copied.
        synchronized (Game.LOG) {
            return Game.LOG.subList(from, Game.LOG.size()).stream().filter(l -> l.contains(text))
                .collect(Collectors.toList());
        }
    }

    @Test
    public void byproductReachesStorageWhileTheJobRuns() throws Exception {
        final Network n = slowNetwork();
        final ICraftingLink link = n.craft(BRICK, 8);
        // early[0] is the most dust seen in storage before completion; early[1] is the most dust
        // any CPU held.
        final long[] early = {0, 0};
        assertTrue(Network.tickUntil(() -> {
            // Storage is sampled only while the link is not done, so dust that arrives at
            // completion does not count as early.
            early[0] = link.isDone() ? early[0] : Math.max(early[0], n.stored(DUST));
            early[1] = Math.max(early[1], held(n, DUST));
            return link.isDone();
        }, 600));
        assertTrue(early[0] >= 1);
        // The job never needs dust, so dust must leave the CPU at once and early[1] stays 0.
        assertEquals(0, early[1]);
        assertEquals(8, n.stored(DUST));
        assertEquals(8, n.stored(BRICK));
    }

    @Test
    public void neededItemsStayAndWithTheSwitchOffTheCpuKeepsByproducts() throws Exception {
        final Network n = slowNetwork();
        // The brick block pattern needs all 8 bricks, so bricks are needed items and dust is a
        // byproduct; the tick lets the new pattern reach the grid.
        n.addPattern(new Network.Process(new ItemStack[]{new ItemStack(Items.field_151130_bT, 8)}, BRICK_BLOCK));
        Network.tick(1);
        final boolean keep = AEGraphConfig.returnUnneededItems;
        // With the switch off, dust piles up in the CPU instead of reaching storage.
        AEGraphConfig.returnUnneededItems = false;
        try {
            final ICraftingLink link = n.craft(BRICK_BLOCK, 1);
            assertTrue(Network.tickUntil(() -> held(n, DUST) >= 2, 200));
            assertEquals(0, n.stored(DUST));
            AEGraphConfig.returnUnneededItems = true;
            // Turning the switch on must flush the held dust within 21 ticks, while the job keeps
            // running.
            assertTrue(Network.tickUntil(() -> held(n, DUST) == 0, 21));
            assertFalse(link.isDone());
            final long[] most = {0, 0};
            assertTrue(Network.tickUntil(() -> {
                most[0] = Math.max(most[0], n.stored(BRICK));
                most[1] = Math.max(most[1], held(n, BRICK));
                return link.isDone();
            }, 400));
            // Bricks stay in the CPU as inputs: storage never sees one, and the CPU holds all 8
            // before the block is made.
            assertEquals(0, most[0]);
            assertEquals(8, most[1]);
            assertEquals(8, n.stored(DUST));
            assertEquals(1, n.stored(BRICK_BLOCK));
        } finally {
            AEGraphConfig.returnUnneededItems = keep;
        }
    }

    @Test
    public void stalledTorchStepTakesTheMissingSticksFromStorage() throws Exception {
        final int stall = AEGraphConfig.stallSeconds;
        // One second without progress counts as a stall.
        AEGraphConfig.stallSeconds = 1;
        try {
            final int from = Game.LOG.size();
            final Network n = torchNetwork(2);
            // The job is planned before any sticks are in storage, so it counts on the 2 x 2
            // sticks the logs promise; the 5 sticks injected afterwards let storage cover the
            // shortfall.
            final ICraftingJob job = n.plan(n.source, TORCH, 2);
            n.inject(new ItemStack(Items.field_151055_y, 5));
            final ICraftingLink link = n.crafting().submitJob(job, null, null, false, n.source);
            assertTrue(Network.tickUntil(() -> link.isDone() && !busy(n), 400));
            assertEquals(2, n.stored(TORCH));
            // Two torches need 4 sticks; the logs really give 2 and the stabilizer takes the other
            // 2 from storage, so 5 - 2 = 3 stay; the 2 promised sticks that never came are dropped
            // after the job and logged once.
            assertEquals(3, n.stored(STICK));
            assertEquals(2, n.stored(CHARCOAL));
            assertEquals(1, logged(from, "stalled, took 2 missing items from ME storage").size());
            assertEquals(1, logged(from, "dropped expected items that never arrived after the job").size());
        } finally {
            AEGraphConfig.stallSeconds = stall;
        }
    }

    @Test
    public void eachStallThatStorageCannotFeedIsLoggedOnceAndKeepsWaiting() throws Exception {
        final int stall = AEGraphConfig.stallSeconds;
        AEGraphConfig.stallSeconds = 1;
        try {
            final Network n = torchNetwork(2);
            // Two jobs of 1 torch each, each one using one of the 2 logs.
            for (int job = 0; job < 2; job++) {
                final int from = Game.LOG.size();
                final ICraftingLink link = n.craft(TORCH, 1);
                // 150 ticks span many one-second stall periods, yet the stall must be logged only
                // once per job.
                Network.tick(150);
                assertFalse(link.isDone());
                // The one real stick from the log waits in the CPU for a second stick that storage
                // lacks.
                assertEquals(1, held(n, STICK));
                final List<String> stuck = logged(from, TORCH.func_82833_r() + " is stuck");
                assertEquals(1, stuck.size());
                assertTrue(stuck.get(0).startsWith("CPU (unnamed): crafting of " + TORCH.func_82833_r()
                    + " is stuck, ME storage lacks 1 x " + STICK.func_82833_r()));
                // One injected stick lets the stalled job finish; the job uses it, leaving 0
                // sticks in storage.
                n.inject(STICK.func_77946_l());
                assertTrue(Network.tickUntil(() -> link.isDone() && !busy(n), 100));
                assertEquals(job + 1, n.stored(TORCH));
                assertEquals(0, n.stored(STICK));
            }
        } finally {
            AEGraphConfig.stallSeconds = stall;
        }
    }

    @Test
    public void anItemThatReachesAFinishedCpuGoesToStorage() throws Exception {
        final ItemStack sand = new ItemStack(Blocks.field_150354_m);
        final Network.Process gravel = new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150351_n)},
            FLINT, sand);
        // The machine returns only flint, so the promised sand never arrives: the link finishes on
        // the flint while the CPU stays busy.
        gravel.real = new ItemStack[]{FLINT};
        final Network n = new Network(true, gravel);
        n.inject(new ItemStack(Blocks.field_150351_n));
        final ICraftingLink link = n.craft(FLINT, 1);
        assertTrue(Network.tickUntil(link::isDone, 200));
        assertTrue(busy(n));
        // Sand that arrives after the job has finished goes to storage, not into the CPU.
        n.inject(sand.func_77946_l());
        Network.tick(2);
        assertEquals(1, n.stored(sand));
        assertEquals(0, held(n, sand));
    }

    @Test
    public void jobCompletesOnTheUpdateAfterItsFinalOutputArrived() throws Exception {
        final Network n = new Network(true,
            new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150351_n)}, FLINT));
        n.inject(new ItemStack(Blocks.field_150351_n, 2));
        final ICraftingLink link = n.craft(FLINT, 1);
        // Flint reaching storage does not finish the job on that same tick; the link reports done
        // one tick later.
        assertTrue(Network.tickUntil(() -> n.stored(FLINT) == 1, 200));
        assertFalse(link.isDone());
        Network.tick(1);
        assertTrue(link.isDone());
    }
}
