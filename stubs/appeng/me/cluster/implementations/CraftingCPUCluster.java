// Stand-in for AE2's appeng.me.cluster.implementations.CraftingCPUCluster: a crafting CPU running one job.
package appeng.me.cluster.implementations;

import appeng.api.config.Actionable;
import appeng.api.config.FuzzyMode;
import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridHost;
import appeng.api.networking.crafting.CraftingItemList;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingMedium;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.security.MachineSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IItemList;
import appeng.crafting.CraftingLink;
import appeng.crafting.MECraftingInventory;
import appeng.me.GridAccessException;
import appeng.me.cache.CraftingGridCache;
import appeng.me.cache.GridStorageCache;
import appeng.me.cluster.IAECluster;
import appeng.tile.crafting.TileCraftingTile;
import appeng.util.item.AEItemStack;
import appeng.util.item.ItemList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * A crafting CPU: a cluster of adjacent crafting tiles. It holds one job: the items taken for it
 * ({@code inventory}), the pattern runs left ({@code tasks}), the items it waits for from machines
 * ({@code waitingFor}) and how much of the requested output is still to come ({@code finalOutput}).
 */
public final class CraftingCPUCluster implements IAECluster, ICraftingCPU {

    /** Runs left of one pattern. */
    private static final class TaskProgress {
        private long value;
    }

    private final List<TileCraftingTile> tiles;
    private int accelerator;
    private final Map<ICraftingPatternDetails, TaskProgress> tasks = new LinkedHashMap<>();
    private MECraftingInventory inventory = new MECraftingInventory();
    private final IItemList<IAEItemStack> waitingFor = new ItemList();
    private IAEItemStack finalOutput;
    private boolean isComplete = true;
    private final MachineSource machineSrc;
    private CraftingLink link;

    public CraftingCPUCluster(final List<TileCraftingTile> tiles) {
        this.tiles = tiles;
        for (TileCraftingTile t : tiles) {
            accelerator += t.isAccelerator() ? 1 : 0;
        }
        machineSrc = new MachineSource(tiles.get(0));
    }

    @Override
    public Iterator<IGridHost> getTiles() {
        return new ArrayList<IGridHost>(tiles).iterator();
    }

    public List<TileCraftingTile> tileList() {
        return tiles;
    }

    /** The tiles split up: the job ends, its items go back to storage. */
    @Override
    public void destroy() {
        if (isBusy()) {
            cancel();
        }
    }

    /** The CPU grew from {@code old}'s tiles: this CPU takes over its job if it has none yet. */
    public void takeOver(final CraftingCPUCluster old) {
        if (old == this || finalOutput != null || isBusy()) {
            old.destroy();
            return;
        }
        tasks.putAll(old.tasks);
        old.tasks.clear();
        inventory = old.inventory;
        old.inventory = new MECraftingInventory();
        for (IAEItemStack s : old.waitingFor) {
            waitingFor.add(s.copy());
        }
        old.waitingFor.resetStatus();
        finalOutput = old.finalOutput;
        old.finalOutput = null;
        isComplete = old.isComplete;
        old.isComplete = true;
        link = old.link;
        old.link = null;
        if (link != null) {
            link.attach(this);
        }
    }

    public boolean isActive() {
        return tiles.get(0).isActive();
    }

    @Override
    public boolean isBusy() {
        return !tasks.isEmpty() || !waitingFor.isEmpty();
    }

    @Override
    public long getAvailableStorage() {
        long bytes = 0;
        for (TileCraftingTile t : tiles) {
            bytes += t.getStorageBytes();
        }
        return bytes;
    }

    @Override
    public int getCoProcessors() {
        return accelerator;
    }

    @Override
    public String getName() {
        // Always the empty string in this stub; AE2 returns the name given to the cluster's
        // crafting units.
        return "";
    }

    public boolean isWaitingFor(final IAEItemStack what) {
        final IAEItemStack w = waitingFor.findPrecise(what);
        return w != null && w.getStackSize() > 0;
    }

    /** Used by a job while it starts: items taken from storage for the job. */
    public void addStorage(final IAEItemStack stack) {
        inventory.injectItems(stack, Actionable.MODULATE, machineSrc);
    }

    /** Used by a job while it starts: runs of a pattern to do. */
    public void addCrafting(final ICraftingPatternDetails details, final long runs) {
        tasks.computeIfAbsent(details, d -> new TaskProgress()).value += runs;
    }

    public ICraftingLink submitJob(final IGrid grid, final ICraftingJob job, final BaseActionSource src,
                                   final ICraftingRequester requester) {
        if (isBusy() || !isActive() || !job.supportsCPUCluster(this)
            || getAvailableStorage() < job.getByteTotal()) {
            return null;
        }
        final IStorageGrid sg = grid.getCache(IStorageGrid.class);
        final MECraftingInventory ci = new MECraftingInventory(sg.getItemInventory(), src, true, false, false);
        inventory = new MECraftingInventory();
        job.startCrafting(ci, this, src);
        if (!ci.commit(src)) {
            tasks.clear();
            inventory = new MECraftingInventory();
            return null;
        }
        finalOutput = job.getOutput().copy();
        isComplete = false;
        link = new CraftingLink(this, requester);
        markDirty();
        return link;
    }

    /**
     * The energy argument is never read, so pushing a pattern costs no power here; AE2 extracts
     * power from the energy grid for the patterns it pushes and stops when it cannot.
     */
    public void updateCraftingLogic(final IGrid grid, final IEnergyGrid energy, final CraftingGridCache cache) {
        if (isComplete && isActive()) {
            // items that still reached the CPU after its job ended go to storage
            returnItems();
        }
        if (isComplete || finalOutput == null || !isActive()) {
            return;
        }
        if (finalOutput.getStackSize() <= 0) {
            completeJob();
            return;
        }
        int pushes = accelerator + 1;
        final Iterator<Map.Entry<ICraftingPatternDetails, TaskProgress>> it = tasks.entrySet().iterator();
        while (it.hasNext() && pushes > 0) {
            final Map.Entry<ICraftingPatternDetails, TaskProgress> e = it.next();
            final ICraftingPatternDetails details = e.getKey();
            for (ICraftingMedium medium : cache.getMediums(details)) {
                if (pushes <= 0 || e.getValue().value <= 0 || medium.isBusy()) {
                    continue;
                }
                final InventoryCrafting table = takeInputs(details);
                if (table == null) {
                    break;
                }
                if (medium.pushPattern(details, table)) {
                    e.getValue().value--;
                    pushes--;
                    for (IAEItemStack out : details.getCondensedOutputs()) {
                        waitingFor.add(out.copy());
                        postCraftingStatusChange(out.copy());
                    }
                } else {
                    putBack(table);
                }
            }
            if (e.getValue().value <= 0) {
                it.remove();
            }
        }
    }

    /** The pattern's inputs taken from the CPU's items, or null (nothing taken) when some are lacking. */
    private InventoryCrafting takeInputs(final ICraftingPatternDetails details) {
        final IAEItemStack[] in = details.getInputs();
        final InventoryCrafting table = new InventoryCrafting(null, 3, Math.max(3, (in.length + 2) / 3));
        for (int i = 0; i < in.length; i++) {
            if (in[i] == null) {
                continue;
            }
            IAEItemStack got = null;
            final IAEItemStack have = inventory.extractItems(in[i].copy(), Actionable.SIMULATE, machineSrc);
            if (have != null && have.getStackSize() >= in[i].getStackSize()) {
                got = inventory.extractItems(in[i].copy(), Actionable.MODULATE, machineSrc);
            } else if (details.canSubstitute()) {
                for (IAEItemStack s : inventory.getItemList()) {
                    if (got == null && s.getStackSize() >= in[i].getStackSize()
                        && s.fuzzyComparison(in[i], FuzzyMode.IGNORE_ALL)) {
                        got = inventory.extractItems(s.copy().setStackSize(in[i].getStackSize()),
                            Actionable.MODULATE, machineSrc);
                    }
                }
            }
            if (got == null) {
                putBack(table);
                return null;
            }
            table.func_70299_a(i, got.getItemStack());
        }
        return table;
    }

    private void putBack(final InventoryCrafting table) {
        for (int i = 0; i < table.func_70302_i_(); i++) {
            final IAEItemStack s = AEItemStack.create(table.func_70301_a(i));
            if (s != null) {
                inventory.injectItems(s, Actionable.MODULATE, machineSrc);
            }
        }
    }

    /** Takes what the CPU waits for; returns the rest. */
    public IAEStack injectItems(final IAEStack input, final Actionable mode, final BaseActionSource src) {
        if (!(input instanceof IAEItemStack)) {
            return input;
        }
        final IAEItemStack what = (IAEItemStack) input;
        final IAEItemStack waiting = waitingFor.findPrecise(what);
        if (waiting == null || waiting.getStackSize() <= 0) {
            return input;
        }
        final long take = Math.min(waiting.getStackSize(), what.getStackSize());
        final IAEItemStack rest = take == what.getStackSize() ? null
            : what.copy().setStackSize(what.getStackSize() - take);
        if (mode == Actionable.SIMULATE) {
            return rest;
        }
        waiting.decStackSize(take);
        postCraftingStatusChange(waiting);
        long toStore = take;
        if (finalOutput != null && finalOutput.isSameType(what) && finalOutput.getStackSize() > 0) {
            final long done = Math.min(take, finalOutput.getStackSize());
            finalOutput.decStackSize(done);
            toStore -= done;
            IAEItemStack out = what.copy().setStackSize(done);
            final ICraftingRequester requester = link == null ? null : link.getRequester();
            if (requester != null) {
                out = requester.injectCraftedItems(link, out, Actionable.MODULATE);
            }
            if (out != null && out.getStackSize() > 0) {
                final GridStorageCache sg = storage();
                out = sg == null ? out : sg.store(out, Actionable.MODULATE);
            }
            if (out != null && out.getStackSize() > 0) {
                inventory.injectItems(out, Actionable.MODULATE, src);
            }
        }
        if (toStore > 0) {
            inventory.injectItems(what.copy().setStackSize(toStore), Actionable.MODULATE, src);
            postChange(what.copy().setStackSize(toStore), src);
        }
        markDirty();
        return rest;
    }

    private void completeJob() {
        returnItems();
        isComplete = true;
        tasks.clear();
        if (link != null) {
            link.markDone();
        }
        markDirty();
    }

    public void cancel() {
        returnItems();
        tasks.clear();
        waitingFor.resetStatus();
        finalOutput = null;
        isComplete = true;
        if (link != null) {
            link.markCanceled();
        }
        markDirty();
    }

    /** The CPU's items go back to storage (what does not fit stays). */
    private void returnItems() {
        final GridStorageCache sg = storage();
        final MECraftingInventory left = new MECraftingInventory();
        for (IAEItemStack s : inventory.getItemList()) {
            if (s.getStackSize() > 0) {
                final IAEItemStack rest = sg == null ? s.copy() : sg.store(s.copy(), Actionable.MODULATE);
                if (rest != null) {
                    left.injectItems(rest, Actionable.MODULATE, machineSrc);
                }
            }
        }
        inventory = left;
    }

    /**
     * Takes the loaded link with this CPU's job id as the job's link; true if it was this CPU's. A link of a job
     * that has ended is marked done instead.
     */
    public boolean pairLink(final CraftingLink loaded) {
        if (link == null || !link.getCraftingID().equals(loaded.getCraftingID())) {
            return false;
        }
        if (isComplete) {
            loaded.markDone();
            return true;
        }
        loaded.attach(this);
        link = loaded;
        return true;
    }

    public void getListOfItem(final IItemList<IAEItemStack> list, final CraftingItemList kind) {
        if (kind == CraftingItemList.STORED || kind == CraftingItemList.ALL) {
            for (IAEItemStack s : inventory.getItemList()) {
                list.add(s.copy());
            }
        }
        if (kind == CraftingItemList.ACTIVE || kind == CraftingItemList.ALL) {
            for (IAEItemStack s : waitingFor) {
                list.add(s.copy());
            }
        }
        if (kind == CraftingItemList.PENDING || kind == CraftingItemList.ALL) {
            for (Map.Entry<ICraftingPatternDetails, TaskProgress> e : tasks.entrySet()) {
                for (IAEItemStack out : e.getKey().getCondensedOutputs()) {
                    list.add(out.copy().setStackSize(out.getStackSize() * e.getValue().value));
                }
            }
        }
    }

    /** Saves the job: output, tasks (by pattern stack), items held and awaited, and the link. */
    public void writeToNBT(final NBTTagCompound data) {
        if (finalOutput != null) {
            data.func_74782_a("output", write(finalOutput));
        }
        data.func_74757_a("finished", isComplete);
        final NBTTagList list = new NBTTagList();
        for (Map.Entry<ICraftingPatternDetails, TaskProgress> e : tasks.entrySet()) {
            final NBTTagCompound t = e.getKey().getPattern().func_77955_b(new NBTTagCompound());
            t.func_74772_a("runsLeft", e.getValue().value);
            list.func_74742_a(t);
        }
        data.func_74782_a("patterns", list);
        data.func_74782_a("held", write(inventory.getItemList()));
        data.func_74782_a("awaited", write(waitingFor));
        if (link != null) {
            final NBTTagCompound l = new NBTTagCompound();
            link.writeToNBT(l);
            data.func_74782_a("jobLink", l);
        }
    }

    public void readFromNBT(final NBTTagCompound data) {
        finalOutput = data.func_74764_b("output") ? read(data.func_74775_l("output")) : null;
        isComplete = data.func_74767_n("finished");
        final NBTTagList list = data.func_150295_c("patterns", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            final ItemStack is = ItemStack.func_77949_a(list.func_150305_b(i));
            if (is != null && is.func_77973_b() instanceof ICraftingPatternItem) {
                final ICraftingPatternDetails d = ((ICraftingPatternItem) is.func_77973_b())
                    .getPatternForItem(is, tiles.get(0).func_145831_w());
                if (d != null) {
                    addCrafting(d, list.func_150305_b(i).func_74763_f("runsLeft"));
                }
            }
        }
        for (IAEItemStack s : read(data.func_150295_c("held", 10))) {
            addStorage(s);
        }
        for (IAEItemStack s : read(data.func_150295_c("awaited", 10))) {
            waitingFor.add(s);
        }
        link = data.func_74764_b("jobLink") ? new CraftingLink(data.func_74775_l("jobLink"), null) : null;
        if (link != null) {
            link.attach(this);
        }
    }

    private static NBTTagCompound write(final IAEItemStack s) {
        final NBTTagCompound t = s.getItemStack().func_77955_b(new NBTTagCompound());
        t.func_74772_a("amount", s.getStackSize());
        t.func_74772_a("requestable", s.getCountRequestable());
        return t;
    }

    private static NBTTagList write(final IItemList<IAEItemStack> items) {
        final NBTTagList list = new NBTTagList();
        for (IAEItemStack s : items) {
            if (s.getStackSize() > 0) {
                list.func_74742_a(write(s));
            }
        }
        return list;
    }

    private static IAEItemStack read(final NBTTagCompound t) {
        final IAEItemStack s = AEItemStack.create(ItemStack.func_77949_a(t));
        return s == null ? null
            : s.setStackSize(t.func_74763_f("amount")).setCountRequestable(t.func_74763_f("requestable"));
    }

    private static List<IAEItemStack> read(final NBTTagList list) {
        final List<IAEItemStack> out = new ArrayList<>();
        for (int i = 0; i < list.func_74745_c(); i++) {
            final IAEItemStack s = read(list.func_150305_b(i));
            if (s != null) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Only marks the tile for saving and ignores the changed item; AE2 also passes the change on
     * to whatever is watching for it.
     */
    private void postCraftingStatusChange(final IAEItemStack changed) {
        markDirty();
    }

    /**
     * The changed stack and source are ignored and only the save mark is set; AE2 also reports the
     * change to the CPU's listeners.
     */
    private void postChange(final IAEItemStack changed, final BaseActionSource src) {
        markDirty();
    }

    /** The tile that saves the CPU's state is marked for saving. */
    private void markDirty() {
        tiles.get(0).func_70296_d();
    }

    private IGrid getGrid() {
        try {
            return tiles.get(0).getProxy().getGrid();
        } catch (GridAccessException e) {
            return null;
        }
    }

    private GridStorageCache storage() {
        final IGrid grid = getGrid();
        return grid == null ? null : grid.getCache(GridStorageCache.class);
    }
}
