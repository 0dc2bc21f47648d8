/*
 * Decides which AE2 crafting CPUs count as graph CPUs, steers graph crafting jobs to them, and
 * keeps the plans that the graph viewer shows. A cluster qualifies when it contains at least one
 * co-processor tile, or whenever the config drops that requirement. Computed plans are kept per
 * grid in a weak map under its own lock, and started plans are stored on each co-processor tile.
 * showGraph merges the two and adds live progress. Private AE2 fields are reached by reflection,
 * cached on first use and turned off for good after the first failure.
 */
package com.quavoro.aegraph.ae;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridHost;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.security.PlayerSource;
import appeng.me.cache.CraftingGridCache;
import appeng.me.cluster.IAECluster;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.quavoro.aegraph.AEGraphConfig;
import com.quavoro.aegraph.AEGraphMod;
import com.quavoro.aegraph.block.TileGraphCoprocessor;
import com.quavoro.aegraph.network.AEGraphNetwork;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

/** Detects co-processor CPUs and steers crafting jobs that use them to the best CPU. */
@SuppressWarnings("deprecation")
public final class GraphCpus {

    /** Most recently computed plan per grid. */
    private static final Map<IGrid, NBTTagCompound> LAST_CALCULATED = new WeakHashMap<IGrid, NBTTagCompound>();

    private GraphCpus() {}

    /** Whether {@code cpu} is a co-processor CPU usable for graph crafting. */
    public static boolean isGraphCpu(ICraftingCPU cpu) {
        // Only clusters can hold tiles, so other ICraftingCPU implementations never qualify, even
        // when co-processors are not required.
        if (!(cpu instanceof CraftingCPUCluster)) return false;
        if (!AEGraphConfig.requireCoprocessor) return true;
        return !coprocessors((CraftingCPUCluster) cpu).isEmpty();
    }

    /** Whether the grid has at least one co-processor CPU, so graph planning is worthwhile. */
    public static boolean hasGraphCpu(IGrid grid) {
        // With the requirement off this returns true without reading the crafting cache, even for
        // a grid that has no CPUs.
        if (!AEGraphConfig.requireCoprocessor) return true;
        ICraftingGrid cg = grid.getCache(ICraftingGrid.class);
        for (ICraftingCPU cpu : cg.getCpus()) {
            if (isGraphCpu(cpu)) return true;
        }
        return false;
    }

    /**
     * Scans the cluster's tiles and returns the co-processor tiles among them, or an empty list
     * when there are none.
     */
    private static List<TileGraphCoprocessor> coprocessors(CraftingCPUCluster cpu) {
        List<TileGraphCoprocessor> out = new ArrayList<TileGraphCoprocessor>(1);
        for (Iterator<IGridHost> it = cpu.getTiles(); it.hasNext();) {
            IGridHost host = it.next();
            if (host instanceof TileGraphCoprocessor) {
                out.add((TileGraphCoprocessor) host);
            }
        }
        return out;
    }

    /**
     * Clusters already handled. Weak keys let removed clusters drop out.
     */
    private static final Map<CraftingCPUCluster, Boolean> ACCELERATED =
            new WeakHashMap<CraftingCPUCluster, Boolean>();
    private static Field acceleratorField;
    private static boolean accelerationBroken;

    /**
     * Adds {@link AEGraphConfig#coprocessorAcceleration} accelerator units per co-processor to
     * the cluster, once per cluster.
     */
    public static void applyAcceleration(CraftingCPUCluster cpu) {
        if (accelerationBroken || AEGraphConfig.coprocessorAcceleration <= 0
                || ACCELERATED.containsKey(cpu)) {
            return;
        }
        // Marked before counting, so a cluster with no co-processors, or one whose update threw,
        // is not tried again.
        ACCELERATED.put(cpu, Boolean.TRUE);
        int cops = coprocessors(cpu).size();
        if (cops == 0) return;
        try {
            if (acceleratorField == null) {
                acceleratorField = CraftingCPUCluster.class.getDeclaredField("accelerator");
                acceleratorField.setAccessible(true);
            }
            // Adds to the existing value rather than replacing it. For example, accelerator 2 with
            // 3 co-processors at 4 each gives 2 + 12 = 14.
            acceleratorField.setInt(cpu,
                    acceleratorField.getInt(cpu) + cops * AEGraphConfig.coprocessorAcceleration);
        } catch (Throwable t) {
            // One failure turns acceleration off for every cluster for the rest of the run.
            accelerationBroken = true;
            AEGraphMod.LOG.error("Co-processor acceleration disabled", t);
        }
    }

    /**
     * Reroute a graph crafting job to a co-processor CPU when the request came through AE
     * (i.e. the player did not pick a CPU themselves). Returns the target unchanged otherwise.
     */
    public static ICraftingCPU chooseCpu(CraftingGridCache cache, ICraftingJob job,
                                         ICraftingCPU target, BaseActionSource src) {
        // A CPU the player picked is always kept.
        if (target != null) return target;
        // Non-graph jobs get the null target back, so AE's own choice applies.
        if (!(job instanceof GraphCraftingJob) || !((GraphCraftingJob) job).usesGraph()) {
            return target;
        }
        long need = job.getByteTotal();
        CraftingCPUCluster best = null;
        for (ICraftingCPU cpu : cache.getCpus()) {
            if (!(cpu instanceof CraftingCPUCluster)) continue;
            if (!isGraphCpu(cpu)) continue;
            CraftingCPUCluster cluster = (CraftingCPUCluster) cpu;
            // Busy or inactive clusters, and those short of the job's byte total, are skipped.
            if (!cluster.isActive() || cluster.isBusy()) continue;
            if (cluster.getAvailableStorage() < need) continue;
            // Prefer the CPU with the most co-processors.
            if (best == null || cluster.getCoProcessors() > best.getCoProcessors()) {
                // Strictly greater, so ties keep the earlier CPU. With co-processor counts 2, 3, 3
                // the second CPU wins.
                best = cluster;
            }
        }
        // No eligible CPU means null is returned and the requester is told why.
        if (best == null) {
            tell(src, new ChatComponentTranslation("aegraph.chat.cpuBusy"));
        }
        return best;
    }

    static void tell(BaseActionSource src, IChatComponent msg) {
        // Messages reach players only; other action sources are dropped silently.
        if (src instanceof PlayerSource && ((PlayerSource) src).player != null) {
            IChatComponent prefix = new ChatComponentText("[AE Graph] ");
            prefix.func_150256_b().func_150238_a(EnumChatFormatting.DARK_PURPLE);
            ((PlayerSource) src).player.func_145747_a(prefix.func_150257_a(msg));
        }
    }

    /**
     * Replaces any earlier plan for the grid. The lock matches the read in showGraph.
     */
    static void recordCalculated(IGrid grid, NBTTagCompound snapshot) {
        synchronized (LAST_CALCULATED) {
            LAST_CALCULATED.put(grid, snapshot);
        }
    }

    /** Remember the plan on every co-processor of the cluster. */
    static void recordStarted(CraftingCPUCluster cpu, NBTTagCompound snapshot) {
        // Each co-processor of the cluster receives the same snapshot reference.
        for (TileGraphCoprocessor cop : coprocessors(cpu)) {
            cop.setLastPlan(snapshot);
        }
    }

    /**
     * Sends a copy of the co-processor's last plan to the player. The grid's latest calculated
     * plan is shown instead, as a preview, when the tile has no plan, or when the CPU is idle
     * and the calculated plan is newer.
     */
    public static void showGraph(TileGraphCoprocessor cop, EntityPlayerMP player) {
        // The cluster may be null for an unformed tile, which is later reported as formed = false.
        IAECluster cluster = cop.getCluster();
        NBTTagCompound snapshot = cop.getLastPlan();
        boolean preview = false;
        // The grid is consulted only when the proxy is ready; otherwise the tile's stored plan is
        // used as is.
        if (cop.getProxy().isReady()) {
            try {
                IGrid grid = cop.getProxy().getGrid();
                synchronized (LAST_CALCULATED) {
                    NBTTagCompound calculated = LAST_CALCULATED.get(grid);
                    // A missing or non-crafting cluster counts as free.
                    boolean cpuFree = !(cluster instanceof CraftingCPUCluster)
                            || !((CraftingCPUCluster) cluster).isBusy();
                    // The calculated plan wins if the tile has none, or if the CPU is idle and the
                    // plan is newer. For example, created 200 against 150 on an idle CPU gives a
                    // preview.
                    if (calculated != null
                            && (snapshot == null
                                || (cpuFree && newer(calculated, snapshot)))) {
                        snapshot = calculated;
                        preview = true;
                    }
                }
            } catch (Exception ignored) {
                // grid not ready yet; fall back to the tile's own memory
            }
        }
        if (snapshot == null) {
            player.func_145747_a(new ChatComponentTranslation("aegraph.chat.noplan"));
            return;
        }
        // The flags are written to a copy, so the stored snapshot stays unchanged.
        NBTTagCompound sent = (NBTTagCompound) snapshot.func_74737_b();
        sent.func_74757_a("preview", preview);
        sent.func_74757_a("formed", cluster != null);
        // A preview is not running on this CPU, so no progress is attached to it.
        if (!preview && cluster instanceof CraftingCPUCluster) {
            // Add the CPU's live progress; fails soft.
            addRemainingRuns(sent, (CraftingCPUCluster) cluster);
        }
        AEGraphNetwork.sendGraph(player, sent);
    }

    /**
     * Compares the "created" longs. Equal stamps do not count as newer.
     */
    private static boolean newer(NBTTagCompound a, NBTTagCompound b) {
        return a.func_74763_f("created") > b.func_74763_f("created");
    }

    private static Field tasksField;
    private static Field progressField;
    private static boolean progressBroken;

    /** Copy the CPU's per-recipe remaining-run counters into the saved graph nodes. */
    @SuppressWarnings("unchecked")
    private static void addRemainingRuns(NBTTagCompound snapshot, CraftingCPUCluster cpu) {
        // An idle CPU has no tasks to read, and progress stays off after an earlier failure.
        if (progressBroken || !cpu.isBusy()) return;
        try {
            if (tasksField == null) {
                tasksField = CraftingCPUCluster.class.getDeclaredField("tasks");
                tasksField.setAccessible(true);
            }
            // Raw map from pattern details to counter objects.
            Map tasks = (Map) tasksField.get(cpu);
            // 10 = NBT compound tag type
            NBTTagList recipes = snapshot.func_150295_c("recipes", 10);
            for (Object e : tasks.entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                ICraftingPatternDetails details = (ICraftingPatternDetails) entry.getKey();
                if (progressField == null) {
                    // The field is resolved from the first entry's value class and reused for
                    // every later entry.
                    progressField = entry.getValue().getClass().getDeclaredField("value");
                    progressField.setAccessible(true);
                }
                long remaining = progressField.getLong(entry.getValue());
                ItemStack pattern = details.getPattern();
                // Match graph nodes by their pattern stack.
                for (int j = 0; j < recipes.func_74745_c(); j++) {
                    NBTTagCompound node = recipes.func_150305_b(j);
                    ItemStack nodePattern = ItemStack.func_77949_a(node.func_74775_l("pattern"));
                    if (nodePattern != null && pattern != null
                            && ItemStack.func_77989_b(nodePattern, pattern)) {
                        node.func_74772_a("remaining", remaining);
                    }
                }
            }
            // Set only after all entries are copied. A failure partway leaves some remaining
            // values without this flag.
            snapshot.func_74757_a("running", true);
        } catch (Throwable t) {
            // After a failure, progress reading stays off for the rest of the run.
            progressBroken = true;
            AEGraphMod.LOG.warn("Could not read CPU progress for the graph viewer", t);
        }
    }
}
