/*
 * Checks that, with coalescing on, two added patterns and two cell changes in one tick leave the
 * grid's pattern lists and stored items untouched until the next `Network.tick`. That tick applies
 * everything once, and a further tick leaves the list object unchanged. With coalescing off, each
 * change takes effect at once. The flag is restored in `finally` because all test classes share
 * one game.
 */
package com.quavoro.aegraph.ae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import appeng.api.AEApi;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.me.cache.CraftingGridCache;
import appeng.tile.storage.TileDrive;
import appeng.util.item.AEItemStack;

import com.quavoro.aegraph.AEGraphConfig;
import com.quavoro.aegraph.GameRunner;
import com.quavoro.aegraph.Network;

import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 9: pattern rebuilds and cell updates requested in one tick run once, at the grid's next tick. */
@RunWith(GameRunner.class)
public class CoalescingTest {

    static final ItemStack GRAVEL = new ItemStack(Blocks.field_150351_n);
    static final ItemStack FLINT = new ItemStack(Items.field_151145_ak);
    static final ItemStack GLASS = new ItemStack(Blocks.field_150359_w);

    private static Network network() {
        // Starts with one pattern, gravel into flint, and 5 gravel stored in the drive's 64k cell.
        final Network n = new Network(true, new Network.Process(new ItemStack[]{GRAVEL}, FLINT));
        n.inject(new ItemStack(Blocks.field_150351_n, 5));
        return n;
    }

    /**
     * Tests compare these lists by identity: a rebuild shows up as a new list object.
     */
    private static List<ICraftingPatternDetails> patternsFor(final Network n, final ItemStack what) {
        return ((CraftingGridCache) n.crafting()).getCraftingFor(AEItemStack.create(what));
    }

    /** Takes the 64k cell out of the drive and puts an empty one in another slot: two cell updates. */
    private static void swapCells(final Network n) {
        // The drive sits at x + 2, where `Network` places it.
        final IInventory drive = ((TileDrive) n.world.func_147438_o(n.x + 2, n.y, n.z)).getInternalInventory();
        // Taking out the only filled cell hides the 5 gravel once the cell update runs, so the
        // stored count drops from 5 to 0.
        drive.func_70299_a(0, null);
        drive.func_70299_a(1, AEApi.instance().definitions().items().cell64k().maybeStack(1).get());
    }

    @Test
    public void requestsInOneTickRunOnceAtTheGridsNextTick() throws Exception {
        final Network n = network();
        final List<ICraftingPatternDetails> before = patternsFor(n, FLINT);
        // A second flint pattern, using 2 sand, and a first glass pattern, using 1 sand.
        n.addPattern(new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150354_m, 2)}, FLINT));
        n.addPattern(new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150354_m)}, GLASS));
        swapCells(n);
        // The same object means the grid has not rebuilt yet, and the glass pattern is not listed
        // either.
        assertSame(before, patternsFor(n, FLINT));
        assertEquals(0, patternsFor(n, GLASS).size());
        // Still 5, because the cell removal is not applied until the next tick.
        assertEquals(5, n.stored(GRAVEL));

        // One tick applies both rebuilds and both cell updates: flint then has 2 patterns, glass
        // has 1, and gravel is 0.
        Network.tick(1);
        final List<ICraftingPatternDetails> after = patternsFor(n, FLINT);
        assertEquals(2, after.size());
        assertEquals(1, patternsFor(n, GLASS).size());
        assertEquals(0, n.stored(GRAVEL));
        Network.tick(1);
        // No rebuild happens on a tick with nothing requested.
        assertSame(after, patternsFor(n, FLINT));
    }

    @Test
    public void withCoalescingOffEachRequestRunsAtOnce() throws Exception {
        // Saved and restored, since the flag is static and shared with the other test.
        final boolean coalesce = AEGraphConfig.coalescePatternRebuilds;
        AEGraphConfig.coalescePatternRebuilds = false;
        try {
            final Network n = network();
            final List<ICraftingPatternDetails> before = patternsFor(n, FLINT);
            n.addPattern(new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150354_m, 2)}, FLINT));
            final List<ICraftingPatternDetails> first = patternsFor(n, FLINT);
            // Each `addPattern` rebuilds at once, so a new list appears without ticking.
            assertNotSame(before, first);
            assertEquals(2, first.size());
            n.addPattern(new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150354_m)}, GLASS));
            assertNotSame(first, patternsFor(n, FLINT));
            assertEquals(1, patternsFor(n, GLASS).size());
            swapCells(n);
            // The cell removal is visible straight away, without a tick.
            assertEquals(0, n.stored(GRAVEL));
        } finally {
            AEGraphConfig.coalescePatternRebuilds = coalesce;
        }
    }
}
