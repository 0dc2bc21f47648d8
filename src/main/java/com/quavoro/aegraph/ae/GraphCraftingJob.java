package com.quavoro.aegraph.ae;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingCallback;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IItemList;
import appeng.crafting.MECraftingInventory;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.quavoro.aegraph.AEGraphConfig;
import com.quavoro.aegraph.AEGraphMod;
import com.quavoro.aegraph.core.Plan;
import com.quavoro.aegraph.core.Planner;
import com.quavoro.aegraph.core.Problem;
import com.quavoro.aegraph.core.Recipe;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

/**
 * A crafting job planned by the graph planner, and its own future. The model is built on the
 * server thread, the plan on a background thread, and {@link #DRIVER} finishes the job on the
 * server thread. When the graph plan lacks items and AE2's own plan for the same request does not,
 * AE2's plan is used and every {@link ICraftingJob} answer is AE2's job's.
 */
public final class GraphCraftingJob implements ICraftingJob, Future<ICraftingJob> {

    /** Finishes planned jobs at the end of each server tick; registered on the FML bus. */
    public static final Driver DRIVER = new Driver();

    /** One line on the last finished plan, for {@code /aegraph status}. */
    public static volatile String lastPlanSummary;

    private static final ExecutorService PLANNER = Executors.newSingleThreadExecutor(r -> {
        final Thread thread = new Thread(r, "AEGraph planner");
        thread.setDaemon(true);
        return thread;
    });

    /** Jobs planning or waiting for AE2's job, in request order. */
    private static final Queue<GraphCraftingJob> PENDING = new ConcurrentLinkedQueue<>();

    private final World world;

    private final IGrid grid;

    private final BaseActionSource source;

    private final IAEItemStack output;

    private final ICraftingCallback callback;

    /** AE2's own job for the same request; may be null. */
    private final Future<ICraftingJob> stock;

    private final long created = System.currentTimeMillis();

    private final CountDownLatch finished = new CountDownLatch(1);

    private ModelBuilder.Model model;

    private Future<?> planning;

    private volatile Plan plan;

    private volatile boolean cancelled;

    /** AE2's job when its plan is used instead of the graph plan. */
    private ICraftingJob fallback;

    /** Amount each item is crafted in the graph plan. */
    private long[] made;

    private NBTTagCompound snapshot;

    public GraphCraftingJob(final World world,
                            final IGrid grid,
                            final BaseActionSource source,
                            final IAEItemStack what,
                            final ICraftingCallback callback,
                            final Future<ICraftingJob> stock) {
        this.world = world;
        this.grid = grid;
        this.source = source;
        this.output = what.copy();
        this.callback = callback;
        this.stock = stock;
    }

    /** Builds the model here and plans it on the background thread. */
    public GraphCraftingJob schedule() {
        model = ModelBuilder.build(grid, source, output, world);
        final Problem problem = model.problem;
        final Planner.Settings settings = new Planner.Settings();
        settings.bigRunThreshold = AEGraphConfig.bigRunThreshold;
        settings.timeBudgetMillis = AEGraphConfig.timeBudgetMillis;
        settings.storedIntermediateFactor = AEGraphConfig.storedIntermediateFactor;
        settings.surplusPenalty = AEGraphConfig.surplusPenalty;
        settings.stockFirstTolerance = AEGraphConfig.stockFirstTolerance;
        planning = PLANNER.submit(() -> {
            try {
                plan = Planner.plan(problem, settings);
            } catch (Throwable t) {
                AEGraphMod.LOG.error("Graph planning failed for " + output, t);
                // Handled as a plan that lacks the target.
                final long[] missing = new long[problem.itemCount];
                missing[problem.target] = problem.targetAmount;
                plan = new Plan(new long[problem.recipes.size()], new long[problem.itemCount], missing, 0,
                    false, "planning failed");
            }
        });
        PENDING.add(this);
        return this;
    }

    /** Subscriber that finishes planned jobs on the server thread. */
    public static final class Driver {

        private Driver() {}

        @SubscribeEvent
        public void onServerTick(final TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            for (Iterator<GraphCraftingJob> it = PENDING.iterator(); it.hasNext();) {
                final GraphCraftingJob job = it.next();
                if (job.ready()) {
                    it.remove();
                    if (!job.cancelled) {
                        job.finish();
                    }
                }
            }
        }
    }

    /**
     * Whether the job can be finished (or was cancelled): planned, and when the plan lacks items
     * and the fallback is on, AE2's job is calculated too.
     */
    private boolean ready() {
        if (cancelled) {
            return true;
        }
        return plan != null && (!plan.hasMissing() || !AEGraphConfig.fallbackToAE2WhenMissing
            || stock == null || stock.isDone());
    }

    /** Picks the plan to use, records it, marks the job done and calls the callback. */
    private void finish() {
        if (plan.hasMissing() && AEGraphConfig.fallbackToAE2WhenMissing) {
            final ICraftingJob stockJob = stockJob();
            if (stockJob != null && !stockJob.isSimulation()) {
                fallback = stockJob;
            }
        }
        final Problem problem = model.problem;
        made = new long[problem.itemCount];
        long patterns = 0;
        long runs = 0;
        for (int r = 0; r < plan.runs.length; r++) {
            final Recipe recipe = problem.recipes.get(r);
            for (int k = 0; k < recipe.outItems.length; k++) {
                made[recipe.outItems[k]] += plan.runs[r] * recipe.outAmounts[k];
            }
            if (plan.runs[r] > 0 && model.patterns.get(r) != null) {
                patterns++;
                runs += plan.runs[r];
            }
        }
        long taken = 0;
        long missing = 0;
        for (int i = 0; i < problem.itemCount; i++) {
            taken += plan.extract[i];
            missing += plan.missing[i];
        }
        lastPlanSummary = output.getStackSize() + " x " + ModelBuilder.displayName(output) + ": "
            + patterns + " patterns, " + runs + " runs, takes " + taken + " items, " + missing + " missing"
            + (model.truncated ? ", pattern cap reached" : "")
            + (usesGraph() ? ", graph plan used" : ", AE2's plan used");
        try {
            snapshot = PlanSnapshot.build(grid, model, plan, stockJob(), created);
            if (!usesGraph()) {
                snapshot.func_74778_a("fallback", "aegraph.fallback.missing");
            }
            GraphCpus.recordCalculated(grid, snapshot);
        } catch (Throwable t) {
            AEGraphMod.LOG.error("Could not record the plan for " + output, t);
        }
        if (AEGraphConfig.logPlans) {
            AEGraphMod.LOG.info(plan.describe(problem));
        }
        finished.countDown();
        if (callback != null) {
            callback.calculationComplete(this);
        }
    }

    /** Whether the graph plan is used, not AE2's. */
    public boolean usesGraph() {
        return fallback == null;
    }

    /** AE2's job for the same request once it is calculated, else null. */
    public ICraftingJob stockJob() {
        if (stock == null || !stock.isDone() || stock.isCancelled()) {
            return null;
        }
        try {
            return stock.get();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Records on the CPU's co-processors why this plan does not run there: the CPU has no
     * co-processor, or the graph plan lacked items.
     */
    public void recordFallback(final CraftingCPUCluster cpu) {
        if (snapshot == null) {
            return;
        }
        final NBTTagCompound copy = (NBTTagCompound) snapshot.func_74737_b();
        copy.func_74778_a("fallback", usesGraph() ? "aegraph.fallback.noCoprocessor" : "aegraph.fallback.missing");
        final String name = cpu.getName();
        copy.func_74778_a("fallbackArg", name == null || name.isEmpty() ? "(unnamed)" : name);
        GraphCpus.recordStarted(cpu, copy);
    }

    /** What the graph plan takes from storage of item {@code i}, missing amounts included. */
    private long taken(final int i) {
        return i == model.problem.target ? 0 : plan.extract[i] + plan.missing[i];
    }

    @Override
    public boolean isSimulation() {
        return usesGraph() ? plan.hasMissing() : fallback.isSimulation();
    }

    @Override
    public long getByteTotal() {
        if (!usesGraph()) {
            return fallback.getByteTotal();
        }
        long total = 0;
        for (int i = 0; i < made.length; i++) {
            if (!model.virtual[i]) {
                total += taken(i) + made[i];
            }
        }
        return total;
    }

    @Override
    public void populatePlan(final IItemList<IAEItemStack> list) {
        if (!usesGraph()) {
            fallback.populatePlan(list);
            return;
        }
        for (int i = 0; i < made.length; i++) {
            if (!model.virtual[i] && (taken(i) > 0 || made[i] > 0 || i == model.problem.target)) {
                final IAEItemStack stack = model.keys.get(i).copy().setStackSize(taken(i));
                stack.setCountRequestable(made[i]);
                list.add(stack);
            }
        }
    }

    @Override
    public IAEItemStack getOutput() {
        return usesGraph() ? output : fallback.getOutput();
    }

    @Override
    public boolean supportsCPUCluster(final ICraftingCPU cpu) {
        return usesGraph() ? GraphCpus.isGraphCpu(cpu) : fallback.supportsCPUCluster(cpu);
    }

    /** Moves the planned items into the CPU and gives it each pattern's runs. */
    @Override
    public void startCrafting(final MECraftingInventory storage, final ICraftingCPU cpu, final BaseActionSource src) {
        if (!usesGraph()) {
            fallback.startCrafting(storage, cpu, src);
            return;
        }
        final CraftingCPUCluster cluster = (CraftingCPUCluster) cpu;
        for (int i = 0; i < plan.extract.length; i++) {
            if (plan.extract[i] > 0 && !model.virtual[i]) {
                final IAEItemStack got = storage.extractItems(
                    model.keys.get(i).copy().setStackSize(plan.extract[i]), Actionable.MODULATE, src);
                if (got != null) {
                    cluster.addStorage(got);
                }
            }
        }
        for (int r = 0; r < plan.runs.length; r++) {
            final ICraftingPatternDetails pattern = model.patterns.get(r);
            // Substitution steps are no tasks: the substitute pattern takes the alternative itself.
            if (plan.runs[r] > 0 && pattern != null) {
                cluster.addCrafting(pattern, plan.runs[r]);
            }
        }
        if (snapshot != null) {
            GraphCpus.recordStarted(cluster, snapshot);
        }
    }

    @Override
    public boolean isDone() {
        return finished.getCount() == 0;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /** Stops the planning and AE2's job. */
    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        if (isDone()) {
            return false;
        }
        cancelled = true;
        if (planning != null) {
            planning.cancel(true);
        }
        if (stock != null) {
            stock.cancel(true);
        }
        finished.countDown();
        return true;
    }

    /** Blocks until the job is finished; callers poll {@link #isDone()} first, as AE2 does. */
    @Override
    public ICraftingJob get() throws InterruptedException {
        finished.await();
        return result();
    }

    @Override
    public ICraftingJob get(final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!finished.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return result();
    }

    private ICraftingJob result() {
        if (cancelled) {
            throw new CancellationException();
        }
        return this;
    }
}
