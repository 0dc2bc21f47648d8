// Stand-in for AE2's appeng.crafting.MECraftingInventory: a snapshot of ME storage that commits its changes.
package appeng.crafting;

import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IItemList;
import appeng.util.item.ItemList;

/** A working copy of a monitor's items; records extractions and injections to apply to the monitor on commit. */
public class MECraftingInventory implements IMEInventory<IAEItemStack> {
    private final IMEMonitor<IAEItemStack> target;
    private final IItemList<IAEItemStack> localCache = new ItemList();
    private final IItemList<IAEItemStack> extractedCache = new ItemList();
    private final IItemList<IAEItemStack> injectedCache = new ItemList();
    private final boolean logExtracted;
    private final boolean logInjections;

    public MECraftingInventory() {
        this(null, null, false, false, false);
    }

    /**
     * The src and logMissing arguments are ignored in this stub, so nothing that is short is ever
     * recorded as missing, unlike AE2, which keeps a missing list when logMissing is set.
     */
    public MECraftingInventory(final IMEMonitor<IAEItemStack> target, final BaseActionSource src,
            final boolean logExtracted, final boolean logInjections, final boolean logMissing) {
        this.target = target;
        this.logExtracted = logExtracted;
        this.logInjections = logInjections;
        if (target != null) {
            for (final IAEItemStack st : target.getStorageList()) {
                localCache.add(st);
            }
        }
    }

    @Override
    public IAEItemStack injectItems(final IAEItemStack input, final Actionable mode, final BaseActionSource src) {
        if (input != null && mode == Actionable.MODULATE) {
            localCache.add(input);
            if (logInjections) {
                injectedCache.add(input);
            }
        }
        return null;
    }

    @Override
    public IAEItemStack extractItems(final IAEItemStack request, final Actionable mode, final BaseActionSource src) {
        final IAEItemStack have = request == null ? null : localCache.findPrecise(request);
        if (have == null || have.getStackSize() <= 0) {
            return null;
        }
        final IAEItemStack out = have.copy().setStackSize(Math.min(request.getStackSize(), have.getStackSize()));
        if (mode == Actionable.MODULATE) {
            have.decStackSize(out.getStackSize());
            if (logExtracted) {
                extractedCache.add(out);
            }
        }
        return out;
    }

    public IItemList<IAEItemStack> getItemList() {
        return localCache;
    }

    /** Applies the recorded extractions and injections to the monitor; false (nothing done) if it lacks items. */
    public boolean commit(final BaseActionSource src) {
        for (final IAEItemStack ex : extractedCache) {
            final IAEItemStack got = target.extractItems(ex.copy(), Actionable.SIMULATE, src);
            if (ex.getStackSize() > 0 && (got == null || got.getStackSize() < ex.getStackSize())) {
                return false;
            }
        }
        for (final IAEItemStack ex : extractedCache) {
            if (ex.getStackSize() > 0) {
                target.extractItems(ex.copy(), Actionable.MODULATE, src);
            }
        }
        for (final IAEItemStack in : injectedCache) {
            if (in.getStackSize() > 0) {
                target.injectItems(in.copy(), Actionable.MODULATE, src);
            }
        }
        return true;
    }
}
