// Stand-in for AE2's appeng.me.cache.GridStorageCache: a grid's item storage over its drives' cells.
package appeng.me.cache;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.events.MENetworkCellArrayUpdate;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IItemList;
import appeng.me.Grid;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.storage.CellInventory;
import appeng.tile.storage.TileDrive;
import appeng.util.item.ItemList;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid's storage: the cells of every drive on the grid, collected by {@link #cellUpdate}. Items injected
 * through the monitor are first offered to the grid's CPUs, which take what they wait for.
 */
public final class GridStorageCache implements IStorageGrid {

    private final Grid grid;
    private final List<CellInventory> cells = new ArrayList<>();
    private final IMEMonitor<IAEItemStack> monitor = new IMEMonitor<IAEItemStack>() {
        @Override
        public IAEItemStack injectItems(final IAEItemStack input, final Actionable mode, final BaseActionSource src) {
            IAEItemStack left = input;
            for (ICraftingCPU cpu : grid.<CraftingGridCache>getCache(CraftingGridCache.class).getCpus()) {
                if (left != null && cpu.isBusy()) {
                    left = (IAEItemStack) ((CraftingCPUCluster) cpu).injectItems(left, mode, src);
                }
            }
            return left == null ? null : store(left, mode);
        }

        @Override
        public IAEItemStack extractItems(final IAEItemStack request, final Actionable mode,
                                         final BaseActionSource src) {
            long got = 0;
            for (CellInventory c : cells) {
                final IAEItemStack s =
                    c.extract(request.copy().setStackSize(request.getStackSize() - got), mode);
                got += s == null ? 0 : s.getStackSize();
            }
            return got == 0 ? null : request.copy().setStackSize(got);
        }

        @Override
        public IItemList<IAEItemStack> getStorageList() {
            final ItemList out = new ItemList();
            for (CellInventory c : cells) {
                for (IAEItemStack s : c.getItems()) {
                    if (s.getStackSize() > 0) {
                        out.add(s.copy());
                    }
                }
            }
            return out;
        }
    };

    public GridStorageCache(final Grid grid) {
        this.grid = grid;
    }

    @Override
    public IMEMonitor<IAEItemStack> getItemInventory() {
        return monitor;
    }

    /** Puts items into the cells only, past the CPUs; returns the rest or null. */
    public IAEItemStack store(final IAEItemStack input, final Actionable mode) {
        IAEItemStack left = input;
        for (int i = 0; i < cells.size() && left != null; i++) {
            left = cells.get(i).inject(left, mode);
        }
        return left;
    }

    /** Collects the cells of the grid's drives again. */
    public void cellUpdate(final MENetworkCellArrayUpdate ev) {
        cells.clear();
        for (IGridNode n : grid.getNodes()) {
            if (n.getMachine() instanceof TileDrive) {
                cells.addAll(((TileDrive) n.getMachine()).getCells());
            }
        }
    }

    @Override
    public void onUpdateTick() {
        // Storage has no per-tick work; the tick is where deferred cell updates run.
    }
}
