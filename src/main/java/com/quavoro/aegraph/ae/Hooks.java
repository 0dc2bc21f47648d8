package com.quavoro.aegraph.ae;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingCallback;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.me.cache.CraftingGridCache;
import appeng.me.cache.GridStorageCache;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.quavoro.aegraph.AEGraphConfig;
import com.quavoro.aegraph.AEGraphMod;
import com.quavoro.aegraph.remote.RemoteCrafting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import net.minecraft.world.World;

import org.objectweb.asm.Type;

/**
 * Bytecode seams called from AE2's crafting and storage code.
 *
 * <p>Failures in the graph engine or in reflection against AE2 are logged and fall back to AE2's
 * own behaviour.
 */
public final class Hooks {

    private Hooks() {}

    /** Set while this mod asks the stock calculator for a job, so {@link #beginCraftingJob} passes it through. */
    private static final ThreadLocal<Boolean> STOCK_REQUEST = new ThreadLocal<>();

    /**
     * Keyed by descriptor so each beginCraftingJob overload is resolved by reflection only once.
     */
    private static final Map<String, Method> BEGIN_METHODS = new ConcurrentHashMap<>();

    public static Future<ICraftingJob> beginCraftingJob(final CraftingGridCache cache,
                                                        final String desc,
                                                        final Object[] args) {
        // Set only during stockJob's own call into the original method, which passes through this
        // seam again; returning null there lets AE2's body run instead of recursing.
        if (STOCK_REQUEST.get() != null || !AEGraphConfig.enabled) {
            return null;
        }
        // Argument layout of the intercepted call: world, grid, source and requested stack first,
        // the callback always last.
        final World world = (World) args[0];
        final IGrid grid = (IGrid) args[1];
        final BaseActionSource source = (BaseActionSource) args[2];
        final IAEItemStack what = (IAEItemStack) args[3];
        final ICraftingCallback callback = (ICraftingCallback) args[args.length - 1];
        // An incomplete request, or one with the world flag set, is left to AE2's calculator.
        if (world == null || world.field_72995_K || grid == null || source == null || what == null) {
            return null;
        }
        try {
            // No graph CPU online → every plan would be wasted.
            if (!GraphCpus.hasGraphCpu(grid)) {
                return null;
            }
            // The stock job is started first so the graph job has AE2's plan to fall back on; it
            // may be null if that start failed.
            return new GraphCraftingJob(world, grid, source, what, callback, stockJob(cache, desc, args)).schedule();
        } catch (Throwable t) {
            AEGraphMod.LOG.error("Could not start graph crafting job, using AE2's calculator", t);
            return null;
        }
    }

    /**
     * AE2's own calculator for this exact call, handed to the graph job as its fallback. Started
     * without the callback, because the real one belongs to the graph job.
     */
    private static Future<ICraftingJob> stockJob(final CraftingGridCache cache,
                                                 final String desc,
                                                 final Object[] args) {
        // Cloned so the caller's array, and the callback it carries, stay intact for the graph
        // job.
        final Object[] stockArgs = args.clone();
        stockArgs[stockArgs.length - 1] = null;
        // Must be set before invoke, because the original method re-enters beginCraftingJob; the
        // finally clears it so a failed start cannot leave later requests passing through.
        STOCK_REQUEST.set(Boolean.TRUE);
        try {
            return (Future<ICraftingJob>) beginMethod(desc).invoke(cache, stockArgs);
        } catch (Throwable t) {
            AEGraphMod.LOG.error("AE2 calculator could not be started for " + args[3], t);
            return null;
        } finally {
            STOCK_REQUEST.remove();
        }
    }

    /** The original {@code beginCraftingJob}, matched by descriptor. */
    private static Method beginMethod(final String desc) throws NoSuchMethodException {
        Method m = BEGIN_METHODS.get(desc);
        if (m != null) {
            return m;
        }
        // The last declared method matching both name and ASM descriptor wins.
        for (Method candidate : CraftingGridCache.class.getDeclaredMethods()) {
            if ("beginCraftingJob".equals(candidate.getName())
                && desc.equals(Type.getMethodDescriptor(candidate))) {
                m = candidate;
            }
        }
        if (m == null) {
            throw new NoSuchMethodException("CraftingGridCache.beginCraftingJob" + desc);
        }
        // Made accessible once; later calls reuse the cached Method.
        m.setAccessible(true);
        BEGIN_METHODS.put(desc, m);
        return m;
    }

    /** CPU selection seam; on failure AE2's own pick stands. */
    public static ICraftingCPU chooseCpu(final CraftingGridCache cache,
                                         final ICraftingJob job,
                                         final ICraftingCPU target,
                                         final BaseActionSource source) {
        try {
            return GraphCpus.chooseCpu(cache, job, target, source);
        } catch (Throwable t) {
            AEGraphMod.LOG.error("Graph CPU selection failed, AE2 picks the CPU", t);
            return target;
        }
    }

    /**
     * The job a CPU actually runs. A graph plan runs only on a graph CPU; on any other CPU AE2's own
     * job for the same request replaces it, provided that job is a real one.
     */
    public static ICraftingJob jobForCpu(final CraftingCPUCluster cpu, final ICraftingJob job) {
        if (!(job instanceof GraphCraftingJob)) {
            return job;
        }
        final GraphCraftingJob graph = (GraphCraftingJob) job;
        if (graph.usesGraph() && GraphCpus.isGraphCpu(cpu)) {
            return job;
        }
        final ICraftingJob stock = graph.stockJob();
        // With no usable stock job the graph job stays, even on a CPU that is not a graph CPU.
        if (stock == null || stock.isSimulation()) {
            // A simulated stock job cannot be executed, so the graph job stays.
            return job;
        }
        // Recorded before the swap so the graph job knows its plan did not run on this CPU.
        graph.recordFallback(cpu);
        return stock;
    }

    /** Members of {@code CraftingCPUCluster}, resolved once by reflection. */
    private static boolean reflectionReady = false;

    /**
     * Once any reflective step fails the completion check stays off for the rest of the run, so
     * the error is logged once instead of on every update.
     */
    private static boolean reflectionBroken = false;

    private static Field isCompleteField;

    private static Field finalOutputField;

    private static Method completeJobMethod;

    /**
     * Runs on every CPU update: applies acceleration, pushes remote tasks and updates the stabilizer,
     * then completes a job whose final output has fully arrived but which is not yet marked complete.
     */
    public static void onCpuUpdate(final CraftingCPUCluster cpu, final CraftingGridCache cache) {
        // These three steps run on every update, even when the completion hook is disabled.
        GraphCpus.applyAcceleration(cpu);
        RemoteCrafting.pushRemoteTasks(cpu, cache);
        CpuStabilizer.onUpdate(cpu);
        if (reflectionBroken) {
            return;
        }
        try {
            // Unlocked check; initReflection re-checks under its lock.
            if (!reflectionReady) {
                initReflection();
            }
            if (isCompleteField.getBoolean(cpu)) {
                return;
            }
            final IAEItemStack finalOutput = (IAEItemStack) finalOutputField.get(cpu);
            // A null output means there is no job; a positive size means output is still
            // outstanding.
            if (finalOutput == null || finalOutput.getStackSize() > 0) {
                return;
            }
            // All of the final output has arrived, but the CPU has not finished the job.
            completeJobMethod.invoke(cpu);
        } catch (Throwable t) {
            // Set before logging so a recurring failure does not log again.
            reflectionBroken = true;
            AEGraphMod.LOG.error("CPU completion hook disabled", t);
        }
    }

    /** Grid caches with a coalesced pattern rebuild waiting to run; weak, so a gone grid needs no clean-up. */
    private static final Set<CraftingGridCache> DEFERRED_REBUILDS =
        Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * One-shot guard: set by takeDeferredRebuild, cleared by the next deferPatternRebuild call,
     * which then lets the stock body run.
     */
    private static boolean flushingRebuild;

    private static final Set<GridStorageCache> DEFERRED_CELLS =
        Collections.newSetFromMap(new WeakHashMap<>());

    private static boolean flushingCells;

    /**
     * Cell update seam in {@code GridStorageCache}: repeated updates coalesce, and the flush runs the
     * stock body once.
     *
     * @return {@code true} when the update was deferred and the caller must skip the stock body.
     */
    public static boolean deferCellUpdate(final GridStorageCache cache) {
        // Checked before the config flag so a pending flush still runs the stock body if
        // coalescing was switched off meanwhile.
        if (flushingCells) {
            flushingCells = false;
            return false;
        }
        if (!AEGraphConfig.coalescePatternRebuilds) {
            return false;
        }
        // A set, so any number of updates for one cache before the flush collapse into one entry.
        DEFERRED_CELLS.add(cache);
        return true;
    }

    /** @return {@code true} when {@code cache} had a cell update waiting and its stock body must run now. */
    public static boolean takeDeferredCellUpdate(final GridStorageCache cache) {
        // The isEmpty check skips the remove on the common path with nothing pending.
        if (DEFERRED_CELLS.isEmpty() || !DEFERRED_CELLS.remove(cache)) {
            return false;
        }
        // The caller now runs the stock body, whose own deferCellUpdate call consumes this flag
        // and returns false.
        flushingCells = true;
        return true;
    }

    /**
     * Pattern rebuild seam in {@code CraftingGridCache}: repeated rebuild requests coalesce, and the
     * flush runs the stock body once.
     *
     * @return {@code true} when the rebuild was deferred and the caller must skip the stock body.
     */
    public static boolean deferPatternRebuild(final CraftingGridCache cache) {
        if (flushingRebuild) {
            // The deferred rebuild runs the stock body, which calls this very method again.
            flushingRebuild = false;
            return false;
        }
        if (!AEGraphConfig.coalescePatternRebuilds) {
            return false;
        }
        DEFERRED_REBUILDS.add(cache);
        return true;
    }

    /** @return {@code true} when {@code cache} had a rebuild waiting and its stock body must run now. */
    public static boolean takeDeferredRebuild(final CraftingGridCache cache) {
        if (DEFERRED_REBUILDS.isEmpty() || !DEFERRED_REBUILDS.remove(cache)) {
            return false;
        }
        // Consumed by the deferPatternRebuild call made from the stock body the caller is about to
        // run.
        flushingRebuild = true;
        return true;
    }

    /** After the pattern index was built: applies the exclusive remote crafting filter to it. */
    public static void afterPatternsBuilt(final CraftingGridCache cache) {
        try {
            // Runs after the stock build so the filter sees the complete pattern index.
            RemoteCrafting.filterExclusive(GridPatterns.index(cache), GridPatterns.all(cache));
        } catch (Throwable t) {
            AEGraphMod.LOG.error("Exclusive remote crafting filter failed", t);
        }
    }

    /** Passthrough seam in front of CPU item injection, handled by {@link CpuStabilizer}. */
    public static boolean cpuPassThrough(final CraftingCPUCluster cpu,
                                         final IAEStack<?> input,
                                         final Actionable type,
                                         final BaseActionSource source) {
        return CpuStabilizer.passThrough(cpu, input, type, source);
    }

    /**
     * Synchronized with a re-check so only one thread resolves the members; reflectionReady is set
     * last, so it is true only when all three are resolved.
     */
    private static synchronized void initReflection() throws ReflectiveOperationException {
        if (reflectionReady) {
            return;
        }
        // Private AE2 members looked up by name; if one is missing the exception reaches
        // onCpuUpdate, which disables the hook.
        isCompleteField = CraftingCPUCluster.class.getDeclaredField("isComplete");
        isCompleteField.setAccessible(true);
        finalOutputField = CraftingCPUCluster.class.getDeclaredField("finalOutput");
        finalOutputField.setAccessible(true);
        completeJobMethod = CraftingCPUCluster.class.getDeclaredMethod("completeJob");
        completeJobMethod.setAccessible(true);
        reflectionReady = true;
    }
}
