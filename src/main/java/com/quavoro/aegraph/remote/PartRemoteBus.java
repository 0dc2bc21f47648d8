package com.quavoro.aegraph.remote;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingMedium;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingProviderHelper;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.events.MENetworkCraftingPatternChange;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.security.MachineSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartCollisionHelper;
import appeng.api.parts.IPartHost;
import appeng.api.parts.IPartRenderHelper;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IItemList;
import appeng.api.util.AECableType;
import appeng.client.texture.CableBusTextures;
import appeng.crafting.CraftingLink;
import appeng.helpers.DualityInterface;
import appeng.helpers.IInterfaceHost;
import appeng.me.GridAccessException;
import appeng.me.cache.CraftingGridCache;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.parts.PartBasicState;
import appeng.util.item.AEItemStack;

import com.google.common.collect.ImmutableSet;
import com.quavoro.aegraph.AEGraphMod;
import com.quavoro.aegraph.ae.GraphCpus;
import com.quavoro.aegraph.network.AEGraphNetwork;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.IIcon;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * A remote crafting bus on a cable of its own grid. It reads the patterns of the interface host
 * on the face it is mounted on, publishes their outputs to its own grid as {@link RemotePattern}s,
 * and when something is requested it orders the job from the foreign network through the regular
 * AE2 crafting system, using that network's CPUs and items. Materials the foreign network lacks
 * are moved over from this network's storage. Crafted items are put into this network's storage
 * as they arrive.
 */
public class PartRemoteBus extends PartBasicState implements ICraftingProvider, IGridTickable {

    /** Ticks to wait before a failed item is attempted again. */
    private static final int RETRY_TICKS = 5 * 20;

    /**
     * Ticks for which nothing on this network has requested an item before its queued amount is
     * dropped and its jobs on the foreign network are cancelled.
     */
    private static final int CANCEL_GRACE_TICKS = 5 * 20;

    /** Remote buses currently in a server world; weakly held. */
    static final Set<PartRemoteBus> LIVE = Collections.newSetFromMap(new WeakHashMap<>());

    /** A job running on the foreign network. */
    private static final class Request {

        final ICraftingLink link;
        /** Amount 1, with the item. */
        final IAEItemStack item;
        final long amount;
        /** Delivered back into this network so far. */
        long delivered;

        Request(ICraftingLink link, IAEItemStack item, long amount) {
            this.link = link;
            this.item = item;
            this.amount = amount;
        }
    }

    /** A crafting calculation running on a background thread. */
    private static final class Calculation {

        /**
         * The amount this calculation was started for, fixed when it began.
         */
        final Future<ICraftingJob> future;
        final long amount;

        Calculation(Future<ICraftingJob> future, long amount) {
            this.future = future;
            this.amount = amount;
        }
    }

    /**
     * Jobs on the foreign network are requested through this requester and act through
     * remoteSource. ownSource acts on this network's storage.
     */
    private final Requester requester = new Requester();
    private final BaseActionSource remoteSource = new MachineSource(requester);
    /** Acts on this network's own storage. */
    private final BaseActionSource ownSource = new MachineSource(this);

    /** Exclusive mode, passed on to every published pattern. */
    private boolean exclusive;

    /** Amounts wanted from the foreign network, keyed by the item, amount 1. */
    private final Map<IAEItemStack, Long> queued = new LinkedHashMap<>();
    /** Jobs running on the foreign network. */
    private final List<Request> running = new ArrayList<>();
    /** Items waiting to be put into this network's storage, keyed by the item, amount 1. */
    private final Map<IAEItemStack, Long> toDeliver = new LinkedHashMap<>();
    /** Crafting calculations currently running, keyed by the item. */
    private final Map<IAEItemStack, Calculation> calculating = new HashMap<>();
    /** When a failed item may be attempted again. */
    private final Map<IAEItemStack, Long> retryAt = new HashMap<>();
    /** Since when nothing in this network has requested the item. */
    private final Map<IAEItemStack, Long> unneededSince = new HashMap<>();
    /** Items whose missing materials have already been moved to the foreign network. */
    private final Set<IAEItemStack> supplied = new HashSet<>();

    /** The patterns this bus currently publishes. */
    private List<RemotePattern> exported = Collections.emptyList();
    /** Hash of {@link #exported} and the exclusive flag, to tell when it changed. */
    private int exportedSignature = 0;

    /** The interface host on the face of this bus, if any. Refreshed by {@link #refresh()}. */
    private IInterfaceHost target;
    /** The foreign grid, when the target is on a different grid than this bus. */
    private IGrid remoteGrid;
    /** The grid the current links were registered on. */
    private IGrid linkedGrid;

    /** Why nothing is exported, as a translation key, for the configuration screen. */
    private String stateKey = "aegraph.remote.state.offline";
    private String stateArg = "";
    /** Why nothing is crafted at the moment; null when all is well. */
    private String problemKey;
    private String problemArg = "";

    /** {@code True} once the bus has been taken out of the world. */
    private boolean removed;

    public PartRemoteBus(ItemStack is) {
        super(is);
    }

    /** The interface host on the tile, or the interface part, this bus faces. */
    private IInterfaceHost findTarget() {
        TileEntity self = getHost() == null ? null : getHost().getTile();
        if (self == null || self.func_145831_w() == null) {
            return null;
        }
        ForgeDirection side = getSide();
        TileEntity te = self.func_145831_w().func_147438_o(
                self.field_145851_c + side.offsetX,
                self.field_145848_d + side.offsetY,
                self.field_145849_e + side.offsetZ);
        if (te instanceof IInterfaceHost) {
            return (IInterfaceHost) te;
        }
        if (te instanceof IPartHost) {
            IPart part = ((IPartHost) te).getPart(side.getOpposite());
            if (part instanceof IInterfaceHost) {
                return (IInterfaceHost) part;
            }
        }
        return null;
    }

    private IGrid ownGrid() {
        try {
            return getProxy().getGrid();
        } catch (GridAccessException e) {
            return null;
        }
    }

    private static IGrid gridOf(IInterfaceHost host) {
        IGridNode node = host == null ? null : host.getActionableNode();
        return node == null ? null : node.getGrid();
    }

    private void refresh() {
        target = findTarget();
        IGrid own = ownGrid();
        IGrid remote = gridOf(target);
        List<RemotePattern> now = new ArrayList<>();

        // The checks run in this order and the first match wins. Every state but "ok" leaves
        // remoteGrid null, which makes accept refuse and skips startJobs.
        if (removed || own == null || !getProxy().isActive()) {
            remote = null;
            setState("aegraph.remote.state.offline", "");
        } else if (target == null) {
            remote = null;
            setState("aegraph.remote.state.noInterface", "");
        } else if (remote == own) {
            remote = null;
            setState("aegraph.remote.state.sameGrid", "");
        } else if (remote == null || !target.getActionableNode().isActive()) {
            remote = null;
            setState("aegraph.remote.state.remoteOffline", "");
        } else {
            TileEntity t = target.getTileEntity();
            setState("aegraph.remote.state.ok",
                    t == null ? "?" : t.field_145851_c + " " + t.field_145848_d + " " + t.field_145849_e);
            collectExports(target.getInterfaceDuality(), now);
        }
        remoteGrid = remote;

        // Only tell our own grid when what we publish actually changed.
        int signature = now.hashCode() * 31 + (exclusive ? 1 : 0);
        if (signature != exportedSignature || now.size() != exported.size()) {
            exported = now;
            exportedSignature = signature;
            if (own != null) {
                own.postEvent(new MENetworkCraftingPatternChange(this, getProxy().getNode()));
            }
        }
    }

    /** Turn the foreign interface's patterns into exports, one per produced item kind. */
    private void collectExports(DualityInterface duality, List<RemotePattern> out) {
        if (duality == null) {
            return;
        }
        List<ICraftingPatternDetails> patterns = new ArrayList<>();
        duality.provideCrafting(new ICraftingProviderHelper() {
            @Override
            public void addCraftingOption(ICraftingMedium medium, ICraftingPatternDetails details) {
                patterns.add(details);
            }

            public void setEmitable(IAEItemStack someItem) {
            }
        });

        TileEntity self = getHost().getTile();
        // Each export records the dimension, position and side of this bus.
        int dim = self.func_145831_w().field_73011_w.field_76574_g;

        // Primary outputs of every pattern first, then the side outputs, so that an item that is
        // some pattern's primary output is exported with that pattern's amount.
        Map<IAEItemStack, IAEItemStack> items = new LinkedHashMap<>();
        for (boolean mainOnly : new boolean[] { true, false }) {
            for (ICraftingPatternDetails details : patterns) {
                List<IAEItemStack> outputs = outputs(details);
                for (int k = 0; k < outputs.size() && (!mainOnly || k == 0); k++) {
                    items.putIfAbsent(outputs.get(k).copy().setStackSize(1), outputs.get(k));
                }
            }
        }
        for (IAEItemStack item : items.values()) {
            out.add(new RemotePattern(dim, self.field_145851_c, self.field_145848_d, self.field_145849_e,
                    getSide().ordinal(), item, exclusive));
        }
    }

    /**
     * Merges repeated item types into one entry and skips null or empty outputs, so [2 X, 3 X, 1
     * Y] becomes [5 X, 1 Y]. Element 0 is the pattern's first non-empty output type, which
     * collectExports treats as primary. The first occurrence of a type is copied before
     * incStackSize, so the pattern's own stacks are never changed.
     */
    static List<IAEItemStack> outputs(ICraftingPatternDetails details) {
        List<IAEItemStack> list = new ArrayList<>();
        IAEItemStack[] outputs = details.getOutputs();
        if (outputs == null) {
            return list;
        }
        for (IAEItemStack s : outputs) {
            if (s == null || s.getStackSize() <= 0) {
                continue;
            }
            boolean merged = false;
            for (IAEItemStack have : list) {
                if (have.isSameType(s)) {
                    have.incStackSize(s.getStackSize());
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                list.add(s.copy());
            }
        }
        return list;
    }

    private void setState(String key, String arg) {
        stateKey = key;
        stateArg = arg;
    }

    @Override
    public void provideCrafting(ICraftingProviderHelper craftingTracker) {
        // An inactive bus offers no patterns to its grid.
        if (!getProxy().isActive()) {
            return;
        }
        for (RemotePattern pattern : exported) {
            craftingTracker.addCraftingOption(this, pattern);
        }
    }

    /** This bus never receives a pattern: the foreign network crafts. */
    @Override
    public boolean pushPattern(ICraftingPatternDetails patternDetails, InventoryCrafting table) {
        // Always refuses, so this network never pushes inputs into the bus.
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    /** Queues runs of an exported pattern; false when the pattern is not served (any longer). */
    boolean accept(RemotePattern pattern, long runs) {
        // A pattern that is no longer among the current exports is refused, as is a non-positive
        // run count.
        if (removed || remoteGrid == null || !exported.contains(pattern) || runs <= 0) {
            return false;
        }
        IAEItemStack key = pattern.output().copy().setStackSize(1);
        // Amount wanted is output size times runs, e.g. 4 per run and 3 runs gives 12.
        queued.merge(key, pattern.output().getStackSize() * runs, Long::sum);
        // A fresh request revives anything that had gone quiet.
        unneededSince.remove(key);
        retryAt.remove(key);
        // A fresh request earns a fresh attempt at supplying whatever the foreign network lacks.
        supplied.remove(key);
        saveChanges();
        wake();
        return true;
    }

    /** Whether this bus still owes the item to this network: queued, running or awaiting delivery. */
    boolean owes(IAEItemStack item) {
        // Keys are held at amount 1, so the lookup is normalised the same way.
        IAEItemStack key = item.copy().setStackSize(1);
        if (queued.containsKey(key) || toDeliver.containsKey(key)) {
            return true;
        }
        for (Request r : running) {
            if (r.item.isSameType(key)) {
                return true;
            }
        }
        return false;
    }

    /** The grid of this network. */
    IGrid getOwnGrid() {
        return ownGrid();
    }

    private void wake() {
        try {
            getProxy().getTick().alertDevice(getProxy().getNode());
        } catch (GridAccessException e) {
            // not on a grid
        }
    }

    @Override
    public TickingRequest getTickingRequest(IGridNode node) {
        // Ticks every 1 to 20 ticks, starts awake, and can be woken early through wake().
        return new TickingRequest(1, 20, false, true);
    }

    @Override
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        // Re-adding every tick keeps the bus in LIVE after a reload; as a set it never holds
        // duplicates.
        LIVE.add(this);
        refresh();

        IGrid own = ownGrid();
        // Links are registered only when the foreign grid differs from the last one. linkedGrid is
        // reset on load, so links are always handed over again after a reload.
        if (remoteGrid != null && remoteGrid != linkedGrid) {
            registerLinks(remoteGrid);
            linkedGrid = remoteGrid;
        }

        // Deliver finished items first, then drop requests this network no longer needs, then
        // calculate and submit orders.
        if (own != null) {
            deliver(own);
        }
        long now = worldTime();
        if (own != null) {
            dropUnneeded(own, now);
        }
        if (remoteGrid != null) {
            startJobs(own, remoteGrid, now);
        }

        // Deliveries and calculations are polled every tick until they finish; otherwise the rate
        // slows once nothing is queued.
        if (!toDeliver.isEmpty() || !calculating.isEmpty()) {
            return TickRateModulation.URGENT;
        }
        return queued.isEmpty() ? TickRateModulation.SLOWER : TickRateModulation.FASTER;
    }

    private long worldTime() {
        TileEntity self = getHost() == null ? null : getHost().getTile();
        // Without a world, time is 0.
        return self == null || self.func_145831_w() == null ? 0 : self.func_145831_w().func_82737_E();
    }

    /**
     * Hand the crafting links of our running jobs to the foreign crafting cache, so it knows them
     * again after a reload or a change of the foreign grid.
     */
    private void registerLinks(IGrid remote) {
        ICraftingGrid crafting = remote.getCache(ICraftingGrid.class);
        // Only CraftingGridCache can take links back through addLink.
        if (!(crafting instanceof CraftingGridCache)) {
            return;
        }
        for (Request r : running) {
            if (r.link instanceof CraftingLink) {
                ((CraftingGridCache) crafting).addLink((CraftingLink) r.link);
            }
        }
    }

    private void deliver(IGrid own) {
        if (toDeliver.isEmpty()) {
            return;
        }
        IStorageGrid storage = own.getCache(IStorageGrid.class);
        if (storage == null) {
            return;
        }
        boolean changed = false;
        Iterator<Map.Entry<IAEItemStack, Long>> it = toDeliver.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<IAEItemStack, Long> e = it.next();
            IAEItemStack left = storage.getItemInventory().injectItems(
                    e.getKey().copy().setStackSize(e.getValue()), Actionable.MODULATE, ownSource);
            // injectItems returns the leftover; null means everything was taken.
            long rest = left == null ? 0 : left.getStackSize();
            // A full refusal changes nothing and is retried on a later tick without saving. A
            // partial acceptance keeps only the rest.
            if (rest == e.getValue()) {
                continue; // the network has no room
            }
            changed = true;
            if (rest <= 0) {
                it.remove();
            } else {
                e.setValue(rest);
            }
        }
        if (changed) {
            saveChanges();
        }
    }

    private void dropUnneeded(IGrid own, long now) {
        ICraftingGrid crafting = own.getCache(ICraftingGrid.class);
        Set<IAEItemStack> items = new HashSet<>(queued.keySet());
        for (Request r : running) {
            items.add(r.item);
        }
        for (IAEItemStack item : items) {
            // Whether any job on this network still requests the item. Requests keep an item
            // alive; only a full grace period without one drops it.
            if (crafting.isRequesting(item)) {
                unneededSince.remove(item);
                continue;
            }
            Long since = unneededSince.get(item);
            if (since == null) {
                unneededSince.put(item, now);
                continue;
            }
            // Example: first seen unneeded at tick 1000, the item is dropped at tick 1100 or
            // later.
            if (now - since < CANCEL_GRACE_TICKS) {
                continue; // still within the grace period
            }
            unneededSince.remove(item);
            supplied.remove(item);

            // Each request is taken out of running before its link is cancelled. jobStateChange
            // then finds no matching request, so the cancelled remainder is not queued again.
            Long dropped = queued.remove(item);
            Calculation calc = calculating.remove(item);
            if (calc != null) {
                calc.future.cancel(true);
            }
            long cancelled = 0;
            Iterator<Request> it = running.iterator();
            while (it.hasNext()) {
                Request r = it.next();
                if (!r.item.isSameType(item)) {
                    continue;
                }
                it.remove();
                // Count what was not delivered yet; delivered items stay with this network.
                cancelled += r.amount - r.delivered;
                r.link.cancel();
            }
            AEGraphMod.LOG.info("Remote crafting bus: network no longer needs {}, dropped {} queued, cancelled {} in the other network",
                    name(item), dropped == null ? 0 : dropped, cancelled);
            saveChanges();
        }
    }

    private void startJobs(IGrid own, IGrid remote, long now) {
        if (queued.isEmpty()) {
            return;
        }
        ICraftingGrid crafting = remote.getCache(ICraftingGrid.class);
        World world = getHost().getTile().func_145831_w();

        // Iterates over a copy because entries are removed and replaced inside the loop.
        for (Map.Entry<IAEItemStack, Long> e : new ArrayList<>(queued.entrySet())) {
            IAEItemStack item = e.getKey();
            long amount = e.getValue();
            if (amount <= 0) {
                queued.remove(item);
                continue;
            }

            Calculation calc = calculating.get(item);
            // At most one calculation per item runs at a time. Amounts accepted while it runs stay
            // in queued for a later order.
            if (calc == null) {
                Long retry = retryAt.get(item);
                if (retry != null && now < retry) {
                    continue;
                }
                try {
                    Future<ICraftingJob> future = crafting.beginCraftingJob(
                            world, remote, remoteSource,
                            item.copy().setStackSize(amount), null);
                    // A null future records nothing and sets no retry time, so the item is tried
                    // again on the next tick.
                    if (future != null) {
                        calculating.put(item, new Calculation(future, amount));
                    }
                } catch (Throwable t) {
                    // A failing calculation must not stop the tick.
                    AEGraphMod.LOG.warn("Remote crafting bus: could not start a crafting calculation for " + name(item), t);
                    problem("aegraph.remote.problem.failed", name(item));
                    retryAt.put(item, now + RETRY_TICKS);
                }
                continue;
            }

            if (!calc.future.isDone()) {
                continue;
            }
            calculating.remove(item);
            ICraftingJob job = null;
            try {
                if (!calc.future.isCancelled()) {
                    job = calc.future.get();
                }
            } catch (Throwable t) {
                // a failed calculation must not take the tick handler with it
                AEGraphMod.LOG.warn("Remote crafting bus: crafting calculation failed for " + name(item), t);
            }
            if (job == null) {
                problem("aegraph.remote.problem.failed", name(item));
                retryAt.put(item, now + RETRY_TICKS);
                continue;
            }

            // A simulated job means the plan lacks materials on the foreign side. On success no
            // retry time is set, so the next tick calculates again with the moved materials.
            // supplied stops a second transfer for the same order.
            if (job.isSimulation()) {
                // The foreign network lacks something; try to supply it from this network.
                if (!supplyMissing(own, remote, job, item, calc.amount)) {
                    retryAt.put(item, now + RETRY_TICKS);
                }
                continue;
            }

            ICraftingCPU cpu = freeCpu(crafting, job);
            ICraftingLink link = cpu == null
                    ? null
                    : crafting.submitJob(job, requester, cpu, false, remoteSource);
            if (link == null) {
                problem("aegraph.remote.problem.noCpu", calc.amount + " x " + name(item));
                retryAt.put(item, now + RETRY_TICKS);
                continue;
            }

            running.add(new Request(link, item, calc.amount));
            // The next order may be supplied again.
            supplied.remove(item);
            // Only the snapshot amount counts as ordered. Example: queued 12, calculation for 12,
            // then 5 more accepted gives 17 - 12 = 5, which is queued again. If the entry was
            // dropped meanwhile, getOrDefault gives 0 and nothing stays.
            long rest = queued.getOrDefault(item, 0L) - calc.amount;
            if (rest > 0) {
                queued.put(item, rest);
            } else {
                queued.remove(item);
            }
            retryAt.remove(item);
            // The problem is cleared only when a job is actually submitted.
            problemKey = null;
            saveChanges();
        }
    }

    /**
     * Move from this network to the foreign one whatever a simulated order lacks there.
     *
     * @return whether materials were moved; on false a problem is recorded and the caller retries
     *         later.
     */
    private boolean supplyMissing(IGrid own, IGrid remote, ICraftingJob job, IAEItemStack item, long amount) {
        String target = amount + " x " + name(item);
        IStorageGrid ownStorage = own == null ? null : own.getCache(IStorageGrid.class);
        IStorageGrid remoteStorage = remote.getCache(IStorageGrid.class);
        if (ownStorage == null || remoteStorage == null) {
            problem("aegraph.remote.problem.missing", target);
            return false;
        }
        IMEMonitor<IAEItemStack> from = ownStorage.getItemInventory();
        IMEMonitor<IAEItemStack> to = remoteStorage.getItemInventory();

        List<IAEItemStack> lacking = lacking(job, item, to);
        // A repeated transfer for the same order is refused and reported as missing materials
        // instead.
        if (lacking.isEmpty() || supplied.contains(item)) {
            // Nothing to move, or already supplied once for this order.
            problem("aegraph.remote.problem.missing", target);
            return false;
        }

        // Check everything before moving anything.
        List<IAEItemStack> neither = new ArrayList<>();
        for (IAEItemStack s : lacking) {
            IAEItemStack have = from.extractItems(s.copy(), Actionable.SIMULATE, ownSource);
            long rest = s.getStackSize() - (have == null ? 0 : have.getStackSize());
            if (rest > 0) {
                neither.add(amount(s, rest));
            }
        }
        if (!neither.isEmpty()) {
            problem("aegraph.remote.problem.lacking", list(neither));
            return false;
        }
        for (IAEItemStack s : lacking) {
            IAEItemStack got = from.extractItems(s.copy(), Actionable.MODULATE, ownSource);
            if (got == null || got.getStackSize() <= 0) {
                continue;
            }
            IAEItemStack left = to.injectItems(got, Actionable.MODULATE, remoteSource);
            if (left != null && left.getStackSize() > 0) {
                // Whatever the foreign network cannot take goes back to this network.
                toDeliver.merge(amount(left, 1), left.getStackSize(), Long::sum);
            }
        }
        // Supply only once per order.
        supplied.add(item);
        AEGraphMod.LOG.info("Remote crafting bus: moved {} from this network to the other one for {}",
                list(lacking), target);
        saveChanges();
        return true;
    }

    /**
     * What the simulated plan needs from the foreign network and does not have there. The target
     * itself is excluded.
     */
    private List<IAEItemStack> lacking(ICraftingJob job, IAEItemStack target, IMEMonitor<IAEItemStack> remoteItems) {
        IItemList<IAEItemStack> plan = AEApi.instance().storage().createItemList();
        job.populatePlan(plan);
        List<IAEItemStack> lacking = new ArrayList<>();
        for (IAEItemStack s : plan) {
            // The plan also lists the item being ordered, and that item is never moved over.
            if (s.getStackSize() <= 0 || s.isSameType(target)) {
                continue;
            }
            IAEItemStack want = amount(s, s.getStackSize());
            IAEItemStack have = remoteItems.extractItems(want.copy(), Actionable.SIMULATE, remoteSource);
            long rest = want.getStackSize() - (have == null ? 0 : have.getStackSize());
            if (rest > 0) {
                lacking.add(want.setStackSize(rest));
            }
        }
        return lacking;
    }

    /**
     * reset() clears the counts a plan entry carries before the amount is set, so only the stack
     * size remains.
     */
    private static IAEItemStack amount(IAEItemStack item, long amount) {
        IAEItemStack s = item.copy();
        s.reset();
        return s.setStackSize(amount);
    }

    /**
     * Names at most three stacks; five stacks give "a, b, c (+2)".
     */
    private static String list(List<IAEItemStack> stacks) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < stacks.size() && k < 3; k++) {
            if (k > 0) {
                sb.append(", ");
            }
            sb.append(stacks.get(k).getStackSize()).append(" x ").append(name(stacks.get(k)));
        }
        if (stacks.size() > 3) {
            sb.append(" (+").append(stacks.size() - 3).append(')');
        }
        return sb.toString();
    }

    /**
     * A free, active CPU large enough for the job. Graph CPUs are preferred, then the one with the
     * most co-processors.
     */
    private static ICraftingCPU freeCpu(ICraftingGrid crafting, ICraftingJob job) {
        ICraftingCPU best = null;
        boolean bestGraph = false;
        for (ICraftingCPU cpu : crafting.getCpus()) {
            if (cpu.isBusy() || cpu.getAvailableStorage() < job.getByteTotal()) {
                continue;
            }
            if (!(cpu instanceof CraftingCPUCluster) || !((CraftingCPUCluster) cpu).isActive()) {
                continue;
            }
            boolean graph = GraphCpus.isGraphCpu(cpu);
            if (best == null || graph && !bestGraph
                    || graph == bestGraph && cpu.getCoProcessors() > best.getCoProcessors()) {
                best = cpu;
                bestGraph = graph;
            }
        }
        return best;
    }

    private void problem(String key, String arg) {
        problemKey = key;
        problemArg = arg;
    }

    private static String name(IAEItemStack item) {
        try {
            return item.getItemStack().func_82833_r();
        } catch (Throwable t) {
            return String.valueOf(item);
        }
    }

    /**
     * The other network's view of this bus: the requester of its jobs, standing on the target's
     * node.
     */
    private final class Requester implements ICraftingRequester {

        @Override
        public IGridNode getActionableNode() {
            // Once removed, the bus gives the foreign network no node to act through.
            if (removed) {
                return null;
            }
            // Falls back to a fresh lookup when refresh has not run yet, e.g. while links are
            // loaded from NBT.
            IInterfaceHost host = target != null ? target : findTarget();
            return host == null ? null : host.getActionableNode();
        }

        @Override
        public IGridNode getGridNode(ForgeDirection dir) {
            return getActionableNode();
        }

        @Override
        public AECableType getCableConnectionType(ForgeDirection dir) {
            // The requester draws no cable connection.
            return AECableType.NONE;
        }

        @Override
        public void securityBreak() {
        }

        @Override
        public ImmutableSet<ICraftingLink> getRequestedJobs() {
            ImmutableSet.Builder<ICraftingLink> links = ImmutableSet.builder();
            for (Request r : running) {
                links.add(r.link);
            }
            return links.build();
        }

        @Override
        public IAEItemStack injectCraftedItems(ICraftingLink link, IAEItemStack items, Actionable mode) {
            // After removal, incoming items are returned as not accepted.
            if (items == null || removed) {
                return items;
            }
            // A simulation is accepted in full without recording anything.
            if (mode == Actionable.MODULATE) {
                toDeliver.merge(items.copy().setStackSize(1), items.getStackSize(), Long::sum);
                for (Request r : running) {
                    // Only the request with this exact link is credited.
                    if (r.link == link) {
                        r.delivered += items.getStackSize();
                    }
                }
                saveChanges();
                wake();
            }
            // Nothing is refused; the items wait for delivery in this bus.
            return null;
        }

        @Override
        public void jobStateChange(ICraftingLink link) {
            Iterator<Request> it = running.iterator();
            while (it.hasNext()) {
                Request r = it.next();
                if (r.link != link) {
                    continue;
                }
                it.remove();
                long rest = r.amount - r.delivered;
                // Completed jobs are simply removed. Only a cancelled job with something still
                // owed is queued again.
                if (link.isCanceled() && rest > 0) {
                    // Cancelled on the other side: queue whatever was not delivered again.
                    queued.merge(r.item, rest, Long::sum);
                    AEGraphMod.LOG.info("Remote crafting bus: job for {} x {} was cancelled in the other network, requesting it again",
                            rest, name(r.item));
                }
                saveChanges();
            }
        }
    }

    // ---------------------------------------------------------------- the bus itself ----------

    public boolean isExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        if (this.exclusive == exclusive) {
            return;
        }
        this.exclusive = exclusive;
        saveChanges();
        refresh();
    }

    /** What the packet to the configuration screen tells the user. */
    public NBTTagCompound describe() {
        refresh();
        NBTTagCompound tag = new NBTTagCompound();
        TileEntity self = getHost().getTile();
        tag.func_74768_a("x", self.field_145851_c);
        tag.func_74768_a("y", self.field_145848_d);
        tag.func_74768_a("z", self.field_145849_e);
        tag.func_74774_a("side", (byte) getSide().ordinal());
        tag.func_74757_a("exclusive", exclusive);
        tag.func_74778_a("state", stateKey);
        tag.func_74778_a("stateArg", stateArg);
        if (problemKey != null) {
            tag.func_74778_a("problem", problemKey);
            tag.func_74778_a("problemArg", problemArg);
        }
        NBTTagList exports = new NBTTagList();
        for (RemotePattern p : exported) {
            exports.func_74742_a(stackTag(p.output(), p.output().getStackSize()));
        }
        tag.func_74782_a("exports", exports);
        tag.func_74782_a("queued", amounts(queued));
        NBTTagList jobs = new NBTTagList();
        for (Request r : running) {
            NBTTagCompound t = stackTag(r.item, r.amount);
            t.func_74772_a("delivered", r.delivered);
            jobs.func_74742_a(t);
        }
        tag.func_74782_a("running", jobs);
        tag.func_74782_a("deliver", amounts(toDeliver));
        return tag;
    }

    @Override
    public boolean onPartActivate(EntityPlayer player, Vec3 pos) {
        // Sneaking clicks are not handled here.
        if (player.func_70093_af()) {
            return false; // sneaking clicks are left to the host
        }
        // The client only reports the click as handled; the description is sent from the server.
        if (getHost().getTile().func_145831_w().field_72995_K) {
            return true;
        }
        if (player instanceof EntityPlayerMP) {
            AEGraphNetwork.sendRemoteBus((EntityPlayerMP) player, describe());
        }
        return true;
    }

    @Override
    public void readFromNBT(NBTTagCompound data) {
        super.readFromNBT(data);
        exclusive = data.func_74767_n("exclusive");
        // readAmounts clears each map before filling it.
        readAmounts(data.func_150295_c("queued", 10), queued);
        readAmounts(data.func_150295_c("deliver", 10), toDeliver);

        running.clear();
        NBTTagList jobs = data.func_150295_c("running", 10);
        for (int k = 0; k < jobs.func_74745_c(); k++) {
            NBTTagCompound t = jobs.func_150305_b(k);
            IAEItemStack item = readStack(t);
            if (item == null) {
                continue;
            }
            try {
                ICraftingLink link = AEApi.instance().storage()
                        .loadCraftingLink(t.func_74775_l("link"), requester);
                Request r = new Request(link, item, t.func_74763_f("amount"));
                r.delivered = t.func_74763_f("delivered");
                running.add(r);
            } catch (Throwable e) {
                // An unreadable link is worth nothing; whatever was not delivered is requested again.
                long rest = t.func_74763_f("amount") - t.func_74763_f("delivered");
                if (rest > 0) {
                    queued.merge(item, rest, Long::sum);
                }
            }
        }
        // After a reload the other network must get its links back through registerLinks().
        linkedGrid = null;
    }

    @Override
    public void writeToNBT(NBTTagCompound data) {
        super.writeToNBT(data);
        data.func_74757_a("exclusive", exclusive);
        data.func_74782_a("queued", amounts(queued));
        data.func_74782_a("deliver", amounts(toDeliver));
        NBTTagList jobs = new NBTTagList();
        for (Request r : running) {
            NBTTagCompound t = stackTag(r.item, r.amount);
            t.func_74772_a("delivered", r.delivered);
            NBTTagCompound link = new NBTTagCompound();
            r.link.writeToNBT(link);
            t.func_74782_a("link", link);
            jobs.func_74742_a(t);
        }
        data.func_74782_a("running", jobs);
    }

    private static NBTTagCompound stackTag(IAEItemStack item, long amount) {
        NBTTagCompound t = new NBTTagCompound();
        ItemStack stack = item.getItemStack();
        // The item is saved with count 1; the amount is saved separately as a long, so it can
        // exceed an int.
        stack.field_77994_a = 1;
        t.func_74782_a("item", stack.func_77955_b(new NBTTagCompound()));
        t.func_74772_a("amount", amount);
        return t;
    }

    private static IAEItemStack readStack(NBTTagCompound t) {
        ItemStack stack = ItemStack.func_77949_a(t.func_74775_l("item"));
        IAEItemStack ae = stack == null ? null : AEItemStack.create(stack);
        return ae == null ? null : ae.setStackSize(1);
    }

    private static NBTTagList amounts(Map<IAEItemStack, Long> map) {
        NBTTagList list = new NBTTagList();
        for (Map.Entry<IAEItemStack, Long> e : map.entrySet()) {
            list.func_74742_a(stackTag(e.getKey(), e.getValue()));
        }
        return list;
    }

    private static void readAmounts(NBTTagList list, Map<IAEItemStack, Long> into) {
        into.clear();
        for (int k = 0; k < list.func_74745_c(); k++) {
            NBTTagCompound t = list.func_150305_b(k);
            IAEItemStack item = readStack(t);
            // Entries with no positive amount are skipped, and repeated items are summed.
            if (item != null && t.func_74763_f("amount") > 0) {
                into.merge(item, t.func_74763_f("amount"), Long::sum);
            }
        }
    }

    @Override
    public void addToWorld() {
        super.addToWorld();
        removed = false;
        // Only buses in a server world are listed in LIVE.
        if (getHost() != null && getHost().getTile() != null
                && getHost().getTile().func_145831_w() != null
                && !getHost().getTile().func_145831_w().field_72995_K) {
            LIVE.add(this);
        }
    }

    @Override
    public void removeFromWorld() {
        // Mark the bus removed first, so it takes no more requests, and stop running calculations.
        removed = true;
        LIVE.remove(this);
        for (Calculation calc : calculating.values()) {
            calc.future.cancel(true);
        }
        calculating.clear();
        super.removeFromWorld();
    }

    @Override
    public void getDrops(List<ItemStack> drops, boolean wrenched) {
        // Finished items are real items - drop them instead of deleting them.
        int stacks = 0;
        for (Map.Entry<IAEItemStack, Long> e : toDeliver.entrySet()) {
            long left = e.getValue();
            ItemStack proto = e.getKey().getItemStack();
            // The floor of 1 keeps the loop moving for an item that reports a max stack size of 0.
            int max = Math.max(1, proto.func_77976_d());
            while (left > 0 && stacks < 1024) {
                ItemStack drop = proto.func_77946_l();
                drop.field_77994_a = (int) Math.min(max, left);
                left -= drop.field_77994_a;
                drops.add(drop);
                stacks++;
            }
        }
        toDeliver.clear();
    }

    @Override
    public void onNeighborChanged() {
        wake();
    }

    @Override
    public void getBoxes(IPartCollisionHelper bch) {
        bch.addBox(3, 3, 15, 13, 13, 16);
        bch.addBox(2, 2, 14, 14, 14, 15);
        bch.addBox(5, 5, 12, 11, 11, 14);
    }

    @Override
    public int cableConnectionRenderTo() {
        return 4;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void renderInventory(IPartRenderHelper rh, RenderBlocks renderer) {
        textures(rh, false);
        rh.setBounds(3, 3, 15, 13, 13, 16);
        rh.renderInventoryBox(renderer);
        rh.setBounds(2, 2, 14, 14, 14, 15);
        rh.renderInventoryBox(renderer);
        rh.setBounds(5, 5, 12, 11, 11, 14);
        rh.renderInventoryBox(renderer);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void renderStatic(int x, int y, int z, IPartRenderHelper rh, RenderBlocks renderer) {
        // Allows simplified rendering and keeps its cache between renders.
        this.setRenderCache(rh.useSimplifiedRendering(x, y, z, this, this.getRenderCache()));

        textures(rh, false);
        rh.setBounds(3, 3, 15, 13, 13, 16);
        rh.renderBlock(x, y, z, renderer);
        rh.setBounds(2, 2, 14, 14, 14, 15);
        rh.renderBlock(x, y, z, renderer);
        // Unlike the collision box from 12 to 14, the static render splits this box at 13. The
        // front slice from 13 to 14 gets the status textures.
        rh.setBounds(5, 5, 12, 11, 11, 13);
        rh.renderBlock(x, y, z, renderer);

        // The front uses the monitor's status textures.
        textures(rh, true);
        rh.setBounds(5, 5, 13, 11, 11, 14);
        rh.renderBlock(x, y, z, renderer);

        renderLights(x, y, z, rh, renderer);
    }

    @SideOnly(Side.CLIENT)
    private void textures(IPartRenderHelper rh, boolean status) {
        IIcon sides = status
                ? CableBusTextures.PartMonitorSidesStatus.getIcon()
                : CableBusTextures.PartStorageSides.getIcon();
        IIcon back = status
                ? CableBusTextures.PartMonitorBack.getIcon()
                : CableBusTextures.PartStorageBack.getIcon();
        rh.setTexture(
                sides, sides, back,
                this.getItemStack().func_77954_c(),
                sides, sides);
    }
}
