package com.quavoro.aegraph.ae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;

import com.quavoro.aegraph.GameRunner;
import com.quavoro.aegraph.Network;
import com.quavoro.aegraph.block.TileGraphCoprocessor;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 4: a request on an ME network becomes a graph plan that runs on the co-processor CPU. */
@RunWith(GameRunner.class)
public class GraphCraftingTest {

    static final ItemStack GRAVEL = new ItemStack(Blocks.field_150351_n);
    static final ItemStack SAND = new ItemStack(Blocks.field_150354_m);
    static final ItemStack FLINT = new ItemStack(Items.field_151145_ak);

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
        final NBTTagCompound plan = ((TileGraphCoprocessor) n.world.func_147438_o(n.x - 1, n.y, n.z)).getLastPlan();
        assertEquals(2, plan.func_150295_c("recipes", 10).func_74745_c());
        assertEquals(6, plan.func_74763_f("takeItems"));
        assertEquals(9, plan.func_74763_f("stockItems"));
    }
}
