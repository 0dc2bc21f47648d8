// Stand-in for AE2's appeng.tile.crafting.TileCraftingTile: a crafting unit, part of a crafting CPU.
package appeng.tile.crafting;

import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.tile.TileEvent;
import appeng.tile.events.TileEventType;
import appeng.tile.grid.AENetworkTile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * A crafting unit (an accelerator at metadata 1). Adjacent crafting tiles form one cluster, a CPU, when they
 * include storage; the cluster is kept while its set of tiles stays the same.
 */
public class TileCraftingTile extends AENetworkTile {

    private CraftingCPUCluster cluster;
    /** The saved job of the CPU this tile was the first tile of, until the CPU forms again. */
    private NBTTagCompound savedJob;

    public boolean isAccelerator() {
        return (field_145850_b.func_72805_g(field_145851_c, field_145848_d, field_145849_e) & 3) == 1;
    }

    /** Bytes of crafting storage this tile adds to its CPU. */
    public long getStorageBytes() {
        return 0;
    }

    public boolean isFormed() {
        return cluster != null;
    }

    public boolean isActive() {
        return gridProxy.isActive();
    }

    public CraftingCPUCluster getCluster() {
        return cluster;
    }

    @Override
    public void func_145829_t() {
        super.func_145829_t();
        if (!field_145850_b.field_72995_K) {
            form(this);
        }
    }

    @Override
    public void func_145843_s() {
        if (cluster != null) {
            cluster.destroy();
            for (TileCraftingTile t : cluster.tileList()) {
                t.cluster = null;
            }
        }
        super.func_145843_s();
        for (TileCraftingTile n : neighbours()) {
            form(n);
        }
    }

    @TileEvent(TileEventType.WORLD_NBT_WRITE)
    public void writeToNBT_TileCraftingTile(final NBTTagCompound data) {
        if (cluster != null && cluster.tileList().get(0) == this) {
            final NBTTagCompound job = new NBTTagCompound();
            cluster.writeToNBT(job);
            data.func_74782_a("cpu", job);
        }
    }

    @TileEvent(TileEventType.WORLD_NBT_READ)
    public void readFromNBT_TileCraftingTile(final NBTTagCompound data) {
        savedJob = data.func_74764_b("cpu") ? data.func_74775_l("cpu") : null;
    }

    private List<TileCraftingTile> neighbours() {
        final List<TileCraftingTile> out = new ArrayList<>();
        for (ForgeDirection d : ForgeDirection.VALID_DIRECTIONS) {
            final TileEntity te = field_145850_b.func_147438_o(field_145851_c + d.offsetX,
                field_145848_d + d.offsetY, field_145849_e + d.offsetZ);
            if (te instanceof TileCraftingTile && !te.func_145837_r()) {
                out.add((TileCraftingTile) te);
            }
        }
        return out;
    }

    /** Forms the CPU of the tiles connected to {@code start}, keeping the cluster if they are unchanged. */
    private static void form(final TileCraftingTile start) {
        final Set<TileCraftingTile> found = new LinkedHashSet<>();
        final ArrayDeque<TileCraftingTile> queue = new ArrayDeque<>();
        queue.add(start);
        found.add(start);
        long bytes = 0;
        while (!queue.isEmpty()) {
            final TileCraftingTile t = queue.poll();
            bytes += t.getStorageBytes();
            for (TileCraftingTile n : t.neighbours()) {
                if (found.add(n)) {
                    queue.add(n);
                }
            }
        }
        final CraftingCPUCluster old = start.cluster;
        if (old != null && old.tileList().size() == found.size() && found.containsAll(old.tileList())) {
            return;
        }
        final CraftingCPUCluster formed = bytes > 0 ? new CraftingCPUCluster(new ArrayList<>(found)) : null;
        for (TileCraftingTile t : found) {
            if (t.cluster != null && formed != null) {
                formed.takeOver(t.cluster);
            } else if (t.cluster != null) {
                t.cluster.destroy();
            }
            t.cluster = formed;
            if (formed != null && t.savedJob != null) {
                formed.readFromNBT(t.savedJob);
                t.savedJob = null;
            }
        }
    }
}
