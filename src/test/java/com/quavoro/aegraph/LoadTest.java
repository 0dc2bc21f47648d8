/*
 * Checks, inside the shared game, that the coremod set all of its patch flags and logged that the
 * calculator was replaced, and that the planner is enabled. It also checks that the block and the
 * three items are registered under their aegraph names as the same instances the mod holds, that
 * the tile id builds the co-processor tile, and that the status command runs.
 */
package com.quavoro.aegraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quavoro.aegraph.asm.AEGraphTransformer;
import com.quavoro.aegraph.block.TileGraphCoprocessor;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 1: the coremod patches AE2 and the mod goes through FML's lifecycle with the planner active. */
@RunWith(GameRunner.class)
public class LoadTest {

    @Test
    public void coremodPatchesAe2AndTheModRegistersItsParts() throws ClassNotFoundException {
        // Loads this AE2 class through the transforming loader before the flags are read.
        Class.forName("appeng.me.cache.GridStorageCache");
        // All nine flags must be true; a single unpatched target fails the whole assertion.
        assertTrue(AEGraphTransformer.patchedJobFactory && AEGraphTransformer.patchedCpu
            && AEGraphTransformer.patchedCpuSubmit && AEGraphTransformer.patchedCpuInject
            && AEGraphTransformer.patchedInterface && AEGraphTransformer.patchedCellUpdate
            && AEGraphTransformer.patchedPatternFilter && AEGraphTransformer.patchedRebuildDefer
            && AEGraphTransformer.patchedRebuildFlush);
        assertTrue(Game.logged("AE2 crafting calculator replaced by the graph planner."));
        assertTrue(AEGraphConfig.enabled);

        assertSame(AEGraphMod.coprocessor, Block.field_149771_c.func_82594_a("aegraph:coprocessor"));
        assertSame(AEGraphMod.fastFeedCard, Item.field_150901_e.func_82594_a("aegraph:fastFeedCard"));
        assertSame(AEGraphMod.remoteBus, Item.field_150901_e.func_82594_a("aegraph:remoteBus"));
        assertSame(AEGraphMod.remotePattern, Item.field_150901_e.func_82594_a("aegraph:remotePattern"));
        // The tag holds only an id, so the tile that comes back is decided by that id alone.
        final NBTTagCompound tile = new NBTTagCompound();
        tile.func_74778_a("id", "aegraph.coprocessor");
        assertTrue(TileEntity.func_145827_c(tile) instanceof TileGraphCoprocessor);
        assertEquals(1, Game.server.func_71187_D().func_71556_a(Game.server, "aegraph status"));
    }
}
