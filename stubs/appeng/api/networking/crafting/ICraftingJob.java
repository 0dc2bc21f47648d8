// Stand-in for AE2's appeng.api.networking.crafting.ICraftingJob: a calculated crafting plan.
package appeng.api.networking.crafting;

import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IItemList;
import appeng.crafting.MECraftingInventory;

/** A crafting plan for one request, startable on a CPU. */
public interface ICraftingJob {
    boolean isSimulation();

    long getByteTotal();

    void populatePlan(IItemList<IAEItemStack> plan);

    IAEItemStack getOutput();

    boolean supportsCPUCluster(ICraftingCPU cpu);

    void startCrafting(MECraftingInventory storage, ICraftingCPU cpu, BaseActionSource src);
}
