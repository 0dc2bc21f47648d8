package com.quavoro.aegraph.remote;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingMedium;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IItemList;
import appeng.me.cache.CraftingGridCache;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.google.common.collect.ImmutableList;
import com.quavoro.aegraph.AEGraphMod;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The grid side of remote crafting: exclusive buses hide the local patterns of their items, CPU
 * tasks of {@link RemotePattern}s go to their bus, and a CPU waiting for a bus counts as busy.
 *
 * <p>The CPU's private {@code tasks} and {@code waitingFor} are reached by reflection; if AE2's
 * members differ, the failure is logged once and remote tasks are not handed out.
 */
public final class RemoteCrafting {

    private RemoteCrafting() {}

    private static boolean reflectionReady = false;

    private static boolean reflectionBroken = false;

    private static Field tasksField;

    private static Field waitingForField;

    private static Field valueField;

    /**
     * For each item an exclusive remote pattern makes, leaves only the exclusive remote patterns in
     * the index, so no calculator plans that item locally.
     */
    public static void filterExclusive(Map<IAEItemStack, ImmutableList<ICraftingPatternDetails>> index,
                                       Map<ICraftingPatternDetails, List<ICraftingMedium>> all) {
        for (ICraftingPatternDetails details : all.keySet()) {
            if (!(details instanceof RemotePattern) || !((RemotePattern) details).isExclusive()) {
                continue;
            }
            IAEItemStack item = ((RemotePattern) details).output();
            ImmutableList<ICraftingPatternDetails> patterns = index.get(item);
            if (patterns == null) {
                continue;
            }
            ImmutableList.Builder<ICraftingPatternDetails> kept = ImmutableList.builder();
            for (ICraftingPatternDetails p : patterns) {
                if (p instanceof RemotePattern && ((RemotePattern) p).isExclusive()) {
                    kept.add(p);
                }
            }
            index.put(item, kept.build());
        }
    }

    /**
     * Hands each remote task with runs left to its bus. Once the bus accepts, the runs' outputs are
     * awaited by the CPU and the task is done; AE2's own push would fail, the bus takes no pattern.
     */
    public static void pushRemoteTasks(CraftingCPUCluster cpu, CraftingGridCache cache) {
        if (!usable()) {
            return;
        }
        try {
            Map<?, ?> tasks = (Map<?, ?>) tasksField.get(cpu);
            Iterator<? extends Map.Entry<?, ?>> it = tasks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                if (!(e.getKey() instanceof RemotePattern)) {
                    continue;
                }
                RemotePattern pattern = (RemotePattern) e.getKey();
                long runs = valueField.getLong(e.getValue());
                if (runs > 0 && accepted(pattern, runs, cache)) {
                    IAEItemStack out = pattern.output();
                    waitingFor(cpu).add(out.copy().setStackSize(out.getStackSize() * runs));
                    it.remove();
                }
            }
        } catch (Throwable t) {
            reflectionBroken = true;
            AEGraphMod.LOG.error("Remote crafting tasks disabled", t);
        }
    }

    private static boolean accepted(RemotePattern pattern, long runs, CraftingGridCache cache) {
        for (ICraftingMedium medium : cache.getMediums(pattern)) {
            if (medium instanceof PartRemoteBus && ((PartRemoteBus) medium).accept(pattern, runs)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a live bus on {@code grid} still owes an item the CPU waits for. */
    public static boolean waitsForRemote(CraftingCPUCluster cpu, IGrid grid) {
        if (grid == null || PartRemoteBus.LIVE.isEmpty() || !usable()) {
            return false;
        }
        try {
            for (PartRemoteBus bus : PartRemoteBus.LIVE) {
                if (bus.getOwnGrid() != grid) {
                    continue;
                }
                for (IAEItemStack item : waitingFor(cpu)) {
                    if (item.getStackSize() > 0 && bus.owes(item)) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            reflectionBroken = true;
            AEGraphMod.LOG.error("Remote crafting tasks disabled", t);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static IItemList<IAEItemStack> waitingFor(CraftingCPUCluster cpu) throws IllegalAccessException {
        return (IItemList<IAEItemStack>) waitingForField.get(cpu);
    }

    private static boolean usable() {
        if (reflectionBroken) {
            return false;
        }
        if (!reflectionReady) {
            try {
                initReflection();
            } catch (Throwable t) {
                reflectionBroken = true;
                AEGraphMod.LOG.error("Remote crafting tasks disabled: AE2 internals differ", t);
                return false;
            }
        }
        return true;
    }

    private static synchronized void initReflection() throws ReflectiveOperationException {
        if (reflectionReady) {
            return;
        }
        tasksField = CraftingCPUCluster.class.getDeclaredField("tasks");
        tasksField.setAccessible(true);
        waitingForField = CraftingCPUCluster.class.getDeclaredField("waitingFor");
        waitingForField.setAccessible(true);
        for (Class<?> inner : CraftingCPUCluster.class.getDeclaredClasses()) {
            if (inner.getSimpleName().equals("TaskProgress")) {
                valueField = inner.getDeclaredField("value");
                valueField.setAccessible(true);
            }
        }
        if (valueField == null) {
            throw new NoSuchFieldException("CraftingCPUCluster.TaskProgress.value");
        }
        reflectionReady = true;
    }
}
