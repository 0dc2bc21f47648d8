// Stand-in for AE2's appeng.crafting.CraftingJob: AE2's own crafting calculator.
package appeng.crafting;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingCallback;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IItemList;
import appeng.me.cache.CraftingGridCache;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.util.item.ItemList;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.World;

/**
 * AE2's plan for one request, worked out on a snapshot of storage: stored items first, the rest crafted with
 * the first pattern listed for the item, recursively (an item already on the chain is not crafted again).
 * What is neither stored nor craftable is missing, which makes the job a simulation.
 */
public final class CraftingJob implements ICraftingJob, Runnable {

    private final MECraftingInventory storage;
    private final CraftingGridCache cache;
    private final IAEItemStack output;
    private final ICraftingCallback callback;
    private final ItemList used = new ItemList();
    private final ItemList crafted = new ItemList();
    private final ItemList missing = new ItemList();
    private final ItemList byproducts = new ItemList();
    private final Map<ICraftingPatternDetails, Long> runs = new LinkedHashMap<>();
    private final Set<IAEItemStack> chain = new HashSet<>();

    public CraftingJob(final World world, final IGrid grid, final BaseActionSource src, final IAEItemStack what,
                       final ICraftingCallback callback) {
        this.storage = new MECraftingInventory(grid.<IStorageGrid>getCache(IStorageGrid.class).getItemInventory(),
            src, false, false, false);
        this.cache = grid.getCache(CraftingGridCache.class);
        this.output = what.copy();
        this.callback = callback;
    }

    @Override
    public void run() {
        final IAEItemStack target = output.copy().setStackSize(1);
        chain.add(target);
        craft(target, output.getStackSize());
        if (callback != null) {
            callback.calculationComplete(this);
        }
    }

    private void need(final IAEItemStack item, final long amount) {
        long left = amount - take(byproducts, item, amount);
        final long stored = take(storage.getItemList(), item, left);
        if (stored > 0) {
            used.add(item.copy().setStackSize(stored));
        }
        left -= stored;
        if (left <= 0) {
            return;
        }
        final IAEItemStack key = item.copy().setStackSize(1);
        if (cache.getCraftingFor(key).isEmpty() || !chain.add(key)) {
            missing.add(key.setStackSize(left));
            return;
        }
        craft(key, left);
        chain.remove(key);
    }

    private void craft(final IAEItemStack key, final long amount) {
        final List<ICraftingPatternDetails> patterns = cache.getCraftingFor(key);
        if (patterns.isEmpty()) {
            missing.add(key.copy().setStackSize(amount));
            return;
        }
        // Only the first listed pattern is used here, while AE2's calculator can turn to the
        // item's other patterns when one falls short.
        final ICraftingPatternDetails p = patterns.get(0);
        long per = 0;
        for (IAEItemStack out : p.getCondensedOutputs()) {
            per += out.isSameType(key) ? out.getStackSize() : 0;
        }
        final long n = (amount + per - 1) / per;
        runs.merge(p, n, Long::sum);
        crafted.add(key.copy().setStackSize(0).setCountRequestable(amount));
        for (IAEItemStack in : p.getCondensedInputs()) {
            need(in, in.getStackSize() * n);
        }
        for (IAEItemStack out : p.getCondensedOutputs()) {
            final long extra = out.getStackSize() * n - (out.isSameType(key) ? amount : 0);
            if (extra > 0) {
                byproducts.add(out.copy().setStackSize(extra));
            }
        }
    }

    private static long take(final IItemList<IAEItemStack> from, final IAEItemStack item, final long amount) {
        final IAEItemStack have = from.findPrecise(item);
        final long n = have == null || amount <= 0 ? 0 : Math.min(have.getStackSize(), amount);
        if (n > 0) {
            have.decStackSize(n);
        }
        return n;
    }

    @Override
    public boolean isSimulation() {
        return !missing.isEmpty();
    }

    @Override
    public long getByteTotal() {
        long bytes = 0;
        for (IItemList<IAEItemStack> l : List.of(used, missing)) {
            for (IAEItemStack s : l) {
                bytes += s.getStackSize();
            }
        }
        for (IAEItemStack s : crafted) {
            bytes += s.getCountRequestable();
        }
        return bytes;
    }

    @Override
    public void populatePlan(final IItemList<IAEItemStack> plan) {
        for (IItemList<IAEItemStack> l : List.of(used, missing, crafted)) {
            for (IAEItemStack s : l) {
                plan.add(s.copy());
            }
        }
    }

    @Override
    public IAEItemStack getOutput() {
        return output;
    }

    /**
     * This always returns true here, with no check of the CPU's free storage against the job's
     * byte total, which AE2 makes before a CPU is used.
     */
    @Override
    public boolean supportsCPUCluster(final ICraftingCPU cpu) {
        return true;
    }

    @Override
    public void startCrafting(final MECraftingInventory into, final ICraftingCPU cpu, final BaseActionSource src) {
        final CraftingCPUCluster cluster = (CraftingCPUCluster) cpu;
        for (IAEItemStack s : used) {
            final IAEItemStack got = into.extractItems(s.copy(), Actionable.MODULATE, src);
            if (got != null) {
                cluster.addStorage(got);
            }
        }
        for (Map.Entry<ICraftingPatternDetails, Long> e : runs.entrySet()) {
            cluster.addCrafting(e.getKey(), e.getValue());
        }
    }
}
