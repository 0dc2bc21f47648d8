// Stand-in for AE2's appeng.api.networking.crafting.ICraftingGrid: the grid's crafting service.
package appeng.api.networking.crafting;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridCache;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEItemStack;
import com.google.common.collect.ImmutableSet;
import java.util.concurrent.Future;
import net.minecraft.world.World;

/** A grid's crafting cache: CPUs, job calculation and submission. */
public interface ICraftingGrid extends IGridCache {
    ImmutableSet<ICraftingCPU> getCpus();

    Future<ICraftingJob> beginCraftingJob(World world, IGrid grid, BaseActionSource actionSrc,
            IAEItemStack craftWhat, ICraftingCallback callback);

    ICraftingLink submitJob(ICraftingJob job, ICraftingRequester requestingMachine, ICraftingCPU target,
            boolean prioritizePower, BaseActionSource src);

    boolean isRequesting(IAEItemStack what);
}
