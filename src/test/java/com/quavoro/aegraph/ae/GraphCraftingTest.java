/*
 * Tests the graph planner end to end: Network.plan yields a GraphCraftingJob, submitJob runs it on
 * the co-processor CPU, and the results are read back from ME storage, from the plan NBT kept by
 * the TileGraphCoprocessor at x - 1, and from GraphCraftingJob.lastPlanSummary. The item constants
 * and flintNetwork are shared with the CPU routing tests. Cases cover byproduct reuse, a logged
 * plan made on a server tick, catalysts, a seeded loop, substitution, shortages as simulations,
 * falling back to AE2's plan when the pattern cap leaves items missing, and reuse of a container
 * that a crafting input leaves behind.
 */
package com.quavoro.aegraph.ae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.util.item.AEItemStack;
import appeng.util.item.ItemList;

import com.quavoro.aegraph.AEGraphConfig;
import com.quavoro.aegraph.Game;
import com.quavoro.aegraph.GameRunner;
import com.quavoro.aegraph.Network;
import com.quavoro.aegraph.block.TileGraphCoprocessor;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 4: a request on an ME network becomes a graph plan that runs on the co-processor CPU. */
@RunWith(GameRunner.class)
public class GraphCraftingTest {

    static final ItemStack GRAVEL = new ItemStack(Blocks.field_150351_n);
    static final ItemStack SAND = new ItemStack(Blocks.field_150354_m);
    static final ItemStack FLINT = new ItemStack(Items.field_151145_ak);
    static final ItemStack STONE = new ItemStack(Blocks.field_150348_b);
    static final ItemStack COBBLE = new ItemStack(Blocks.field_150347_e);

    /**
     * Flint comes either from 1 gravel, with 1 sand as a byproduct, or from 2 sand; 40 gravel are
     * stocked and no sand.
     */
    static Network flintNetwork() {
        final Network n = new Network(true,
            new Network.Process(new ItemStack[]{GRAVEL}, FLINT, SAND),
            new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150354_m, 2)}, FLINT));
        n.inject(new ItemStack(Blocks.field_150351_n, 40));
        return n;
    }

    @Test
    public void nineFlintFromSixGravelOnTheCoprocessorCpu() throws Exception {
        final Network n = flintNetwork();
        // 6 gravel runs give 6 flint and 6 sand, and 3 sand runs turn that sand into 3 more flint,
        // so the plan takes only 6 gravel for 9 flint.
        final ICraftingJob job = n.plan(n.source, FLINT, 9);
        assertTrue(((GraphCraftingJob) job).usesGraph());
        final ICraftingLink link = n.crafting().submitJob(job, null, null, false, n.source);
        assertTrue(Network.tickUntil(link::isDone, 400));
        Network.tick(2);

        assertEquals(9, n.stored(FLINT));
        assertEquals(34, n.stored(GRAVEL));
        assertEquals(0, n.stored(SAND));
        for (ICraftingCPU cpu : n.crafting().getCpus()) {
            assertFalse(cpu.isBusy());
        }
        // Tag type 10 reads a list of compounds: one per recipe, 2 here, along with 6 items taken
        // and 9 stocked.
        final NBTTagCompound plan = ((TileGraphCoprocessor) n.world.func_147438_o(n.x - 1, n.y, n.z)).getLastPlan();
        assertEquals(2, plan.func_150295_c("recipes", 10).func_74745_c());
        assertEquals(6, plan.func_74763_f("takeItems"));
        assertEquals(9, plan.func_74763_f("stockItems"));
    }

    @Test
    public void logPlansLogsTheFlintPlanOnAServerTick() throws Exception {
        final Network n = flintNetwork();
        final boolean logPlans = AEGraphConfig.logPlans;
        AEGraphConfig.logPlans = true;
        try {
            // beginCraftingJob runs asynchronously; 200 ms of wall time with no ticks leaves the
            // future unfinished, showing that the plan only completes as the server ticks.
            final Future<ICraftingJob> f = n.crafting().beginCraftingJob(n.world, n.grid(), n.source,
                AEItemStack.create(FLINT).setStackSize(9), null);
            Thread.sleep(200);
            assertFalse(f.isDone());
            assertTrue(Network.tickUntil(f::isDone, 400));
        } finally {
            AEGraphConfig.logPlans = logPlans;
        }
        assertTrue(Game.logged("Plan for 9 x item.flint.name (produces 9)\n"
            + "  run 6 x [1 tile.gravel.name] -> [1 item.flint.name, 1 tile.sand.name]\n"
            + "  run 3 x [2 tile.sand.name] -> [1 item.flint.name]\n  take 6 tile.gravel.name\n"));
        assertEquals("9 x item.flint.name: 2 patterns, 9 runs, takes 6 items, 0 missing, graph plan used",
            GraphCraftingJob.lastPlanSummary);
    }

    @Test
    public void catalystSeededLoopAndSubstituteRunOnTheGraphPlan() throws Exception {
        final ItemStack bucket = new ItemStack(Items.field_151133_ar);
        final ItemStack slime = new ItemStack(Items.field_151123_aH);
        final ItemStack cream = new ItemStack(Items.field_151064_bs);
        final ItemStack pearl = new ItemStack(Items.field_151079_bi);
        final ItemStack dirt = new ItemStack(Blocks.field_150346_d);
        final ItemStack button = new ItemStack(Blocks.field_150471_bO);
        final Network.Process craft = new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150344_f)},
            button);
        craft.crafting = true;
        craft.substitute = true;
        // The bucket is a catalyst that its own pattern returns; slime -> 2 cream and cream ->
        // slime + pearl form a loop that 4 dirt -> slime can seed.
        final Network n = new Network(true,
            new Network.Process(new ItemStack[]{bucket, COBBLE}, bucket, STONE),
            new Network.Process(new ItemStack[]{slime}, new ItemStack(Items.field_151064_bs, 2)),
            new Network.Process(new ItemStack[]{cream}, slime, pearl),
            new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150346_d, 4)}, slime), craft);
        n.inject(bucket.func_77946_l());
        n.inject(new ItemStack(Blocks.field_150347_e, 10));
        n.inject(new ItemStack(Blocks.field_150346_d, 20));
        n.inject(new ItemStack(Blocks.field_150344_f, 3, 2));

        assertTrue(run(n, STONE, 4).usesGraph());
        assertEquals(4, n.stored(STONE));
        // Each of the 4 stone runs uses 1 cobble and returns the bucket, so 10 - 4 = 6 cobble and
        // still 1 bucket.
        assertEquals(1, n.stored(bucket));
        assertEquals(6, n.stored(COBBLE));

        assertTrue(run(n, pearl, 6).usesGraph());
        assertEquals(6, n.stored(pearl));
        // One dirt run (20 - 4 = 16) seeds 1 slime; 3 slime runs give 6 cream, and 6 cream runs
        // give 6 pearls and 6 slime, so slime ends at 1 - 3 + 6 = 4 with no cream left.
        assertEquals(16, n.stored(dirt));
        assertEquals(4, n.stored(slime));
        assertEquals(0, n.stored(cream));

        assertTrue(run(n, button, 2).usesGraph());
        assertEquals(2, n.stored(button));
        // substitute lets damage-2 planks stand in for the pattern's plain plank, so 2 buttons use
        // 2 of the 3 and 1 stays.
        assertEquals(1, n.stored(new ItemStack(Blocks.field_150344_f, 1, 2)));
    }

    @Test
    public void aShortageIsASimulationWithTheMissingItemsInItsPlan() throws Exception {
        final Network n = flintNetwork();
        // 600 flint would need 400 gravel runs (400 flint, 400 sand) plus 200 sand runs, but only
        // 40 gravel exist.
        final ICraftingJob job = n.plan(n.source, FLINT, 600);
        assertTrue(((GraphCraftingJob) job).usesGraph());
        assertTrue(job.isSimulation());
        final ItemList plan = new ItemList();
        job.populatePlan(plan);
        // The plan lists the full 400 gravel needed and 600 flint as requestable.
        assertEquals(400, plan.findPrecise(AEItemStack.create(GRAVEL)).getStackSize());
        assertEquals(600, plan.findPrecise(AEItemStack.create(FLINT)).getCountRequestable());
        // A simulation is refused and takes nothing from storage.
        assertNull(n.crafting().submitJob(job, null, null, false, n.source));
        assertEquals(40, n.stored(GRAVEL));
    }

    @Test
    public void ae2sPlanRunsWhenTheCappedModelLacksItems() throws Exception {
        final Network n = new Network(true,
            new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150354_m, 2)}, FLINT),
            new Network.Process(new ItemStack[]{GRAVEL}, SAND));
        n.inject(new ItemStack(Blocks.field_150351_n, 40));
        final int max = AEGraphConfig.maxPatterns;
        // A cap of 1 pattern leaves the model only the 2-sand pattern, so 3 flint need 6 sand that
        // storage lacks, and the planner falls back.
        AEGraphConfig.maxPatterns = 1;
        final GraphCraftingJob job;
        try {
            job = run(n, FLINT, 3);
        } finally {
            AEGraphConfig.maxPatterns = max;
        }
        assertFalse(job.usesGraph());
        assertEquals("3 x item.flint.name: 1 patterns, 3 runs, takes 0 items, 6 missing, pattern cap reached, "
            + "AE2's plan used", GraphCraftingJob.lastPlanSummary);
        assertEquals(3, n.stored(FLINT));
        // AE2's plan makes the 6 sand from 6 gravel, leaving 40 - 6 = 34.
        assertEquals(34, n.stored(GRAVEL));
        final NBTTagCompound plan = ((TileGraphCoprocessor) n.world.func_147438_o(n.x - 1, n.y, n.z)).getLastPlan();
        assertEquals("aegraph.fallback.missing", plan.func_74779_i("fallback"));
        assertEquals(6, plan.func_74763_f("stockItems"));
    }

    @Test
    public void theContainerThatACraftingInputLeavesFeedsTheNextRun() throws Exception {
        final ItemStack bucket = new ItemStack(Items.field_151133_ar);
        // A new item whose container item is the bucket, so a crafting step that uses it leaves an
        // empty bucket behind.
        final Item water = new Item().func_77655_b("waterBucket").func_77642_a(Items.field_151133_ar);
        GameRegistry.registerItem(water, "water_bucket");
        final Network.Process craft = new Network.Process(new ItemStack[]{new ItemStack(water), SAND}, STONE);
        craft.crafting = true;
        final Network n = new Network(true, new Network.Process(new ItemStack[]{bucket, GRAVEL}, new ItemStack(water)),
            craft);
        n.inject(bucket.func_77946_l());
        n.inject(new ItemStack(Blocks.field_150351_n, 2));
        n.inject(new ItemStack(Blocks.field_150354_m, 2));
        final ICraftingJob job = n.plan(n.source, STONE, 2);
        assertFalse(job.isSimulation());
        final ItemList plan = new ItemList();
        job.populatePlan(plan);
        // Two stones need two water buckets; the bucket left by the first crafting run fills the
        // second, so the plan takes only 1 bucket.
        assertEquals(1, plan.findPrecise(AEItemStack.create(bucket)).getStackSize());
    }

    /** Plans and submits the request, then runs it to the end; the job. */
    private static GraphCraftingJob run(final Network n, final ItemStack what, final long amount) throws Exception {
        final GraphCraftingJob job = (GraphCraftingJob) n.plan(n.source, what, amount);
        final ICraftingLink link = n.crafting().submitJob(job, null, null, false, n.source);
        assertTrue(Network.tickUntil(link::isDone, 600));
        // Gives the network two more ticks after the link is done before callers read storage.
        Network.tick(2);
        return job;
    }
}
