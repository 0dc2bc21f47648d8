/*
 * Keeps AE2 crafting CPUs from holding surplus items or hanging on a stalled job. passThrough
 * decides, for each insertion into a CPU, whether the stack should bypass the job. onUpdate runs a
 * throttled check that recomputes what the remaining tasks still consume, sends surplus to ME
 * storage, and after a configured stall time pulls missing inputs or ends the job. Both paths
 * share a per-CPU State in a weak map and a set of private CPU members that init resolves once.
 * Any exception in these paths sets a static flag that turns the feature off for the rest of the
 * run.
 */
package com.quavoro.aegraph.ae;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.config.FuzzyMode;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IItemList;
import appeng.crafting.MECraftingInventory;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import com.quavoro.aegraph.AEGraphConfig;
import com.quavoro.aegraph.AEGraphMod;
import com.quavoro.aegraph.remote.RemoteCrafting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/**
 * Watches AE2 crafting CPUs through reflection: returns items the running job no longer needs
 * to ME storage and, when a job stalls, pulls missing inputs or drops steps that cannot run.
 */
public final class CpuStabilizer {

    private CpuStabilizer() {}

    /**
     * Per-CPU bookkeeping in server ticks: lastActivity is when progress was last seen,
     * lastSignature the progress hash at that point, lastCheck throttles onUpdate, needsComputedAt
     * limits needs to one rebuild per tick, and warned limits the stuck warning to one log line
     * per stall.
     */
    private static final class State {
        long lastActivity;
        long lastSignature = Long.MIN_VALUE;
        long lastCheck;
        long needsComputedAt = Long.MIN_VALUE;
        IItemList<IAEItemStack> needs;
        List<IAEItemStack> fuzzyNeeds = new ArrayList<>();
        boolean warned;
    }

    /**
     * Weak keys let a discarded CPU cluster and its state be garbage collected without explicit
     * removal.
     */
    private static final Map<CraftingCPUCluster, State> STATES = new WeakHashMap<>();

    /**
     * While this is set, passThrough answers true for every call, without checking config or
     * state.
     */
    private static boolean releasing = false;
    private static boolean ready = false;
    /**
     * Set by a failed init or by any exception in the public paths, and never cleared, so the
     * stabilizer stays off until the server restarts.
     */
    private static boolean broken = false;

    private static Field tasksField;
    private static Field valueField;
    private static Field inventoryField;
    private static Field waitingForField;
    private static Field finalOutputField;
    private static Field isCompleteField;
    private static Field machineSrcField;

    private static Method completeJobMethod;
    private static Method postStatusMethod;
    private static Method postChangeMethod;
    private static Method markDirtyMethod;
    private static Method getGridMethod;

    /**
     * Resolves every private member once; synchronized plus the ready flag make later calls
     * no-ops. If any lookup throws, ready stays false and usable marks the stabilizer broken.
     */
    private static synchronized void init() throws ReflectiveOperationException {
        if (ready) {
            return;
        }
        Class<CraftingCPUCluster> c = CraftingCPUCluster.class;

        tasksField = field(c, "tasks");
        inventoryField = field(c, "inventory");
        waitingForField = field(c, "waitingFor");
        finalOutputField = field(c, "finalOutput");
        isCompleteField = field(c, "isComplete");
        machineSrcField = field(c, "machineSrc");

        completeJobMethod = method(c, "completeJob");
        postStatusMethod = method(c, "postCraftingStatusChange", IAEItemStack.class);
        postChangeMethod = method(c, "postChange", IAEItemStack.class, BaseActionSource.class);
        markDirtyMethod = method(c, "markDirty");
        getGridMethod = method(c, "getGrid");

        // TaskProgress is a nested class, so its value field is found by simple name among the
        // declared classes; if that class is absent, valueField stays null and is reported as a
        // missing field.
        for (Class<?> inner : c.getDeclaredClasses()) {
            if (inner.getSimpleName().equals("TaskProgress")) {
                valueField = field(inner, "value");
            }
        }
        if (valueField == null) {
            throw new NoSuchFieldException("CraftingCPUCluster.TaskProgress.value");
        }
        ready = true;
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Method method(Class<?> c, String name, Class<?>... args) throws NoSuchMethodException {
        Method m = c.getDeclaredMethod(name, args);
        m.setAccessible(true);
        return m;
    }

    /**
     * Gate for every entry point: false when disabled by config or broken, otherwise it
     * initializes lazily on first use.
     */
    private static boolean usable() {
        if (broken || !AEGraphConfig.enabled) {
            return false;
        }
        if (!ready) {
            try {
                init();
            } catch (Throwable t) {
                broken = true;
                AEGraphMod.LOG.error("CPU stabilizer disabled: AE2 internals differ", t);
                return false;
            }
        }
        return true;
    }

    /**
     * A new state starts with lastActivity at the current tick, so the stall timer counts from the
     * first observation of the CPU, not from tick zero.
     */
    private static State state(CraftingCPUCluster cpu, long now) {
        State s = STATES.get(cpu);
        if (s == null) {
            s = new State();
            s.lastActivity = now;
            STATES.put(cpu, s);
        }
        return s;
    }

    /**
     * The server tick counter serves as the clock; with no running server every timestamp is 0.
     */
    private static long now(CraftingCPUCluster cpu) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        return server == null ? 0L : server.func_71259_af();
    }

    private static String name(CraftingCPUCluster cpu) {
        String name = cpu.getName();
        return name == null || name.isEmpty() ? "(unnamed)" : name;
    }

    /**
     * Returns true when the incoming stack should not count toward the job. That only applies to
     * item stacks the CPU is waiting for that are not the final output and that no remaining task
     * needs. On SIMULATE it only answers. On MODULATE it also lowers the waiting count and posts
     * status and change events.
     */
    public static boolean passThrough(CraftingCPUCluster cpu, IAEStack<?> input, Actionable type, BaseActionSource src) {
        if (releasing) {
            return true;
        }
        if (!AEGraphConfig.returnUnneededItems || !(input instanceof IAEItemStack) || !usable()) {
            return false;
        }
        try {
            if (isCompleteField.getBoolean(cpu)) {
                return false;
            }
            IAEItemStack what = (IAEItemStack) input;
            IItemList<IAEItemStack> waitingFor = list(waitingForField, cpu);
            IAEItemStack expected = waitingFor.findPrecise(what);
            if (expected == null || expected.getStackSize() <= 0) {
                return false;
            }
            // A stack equal to the job's final output is never diverted.
            if (Objects.equals(finalOutputField.get(cpu), what)) {
                return false;
            }
            long now = now(cpu);
            State state = state(cpu, now);
            refreshNeeds(cpu, state, now);
            if (isNeeded(cpu, state, what)) {
                return false;
            }
            if (type == Actionable.MODULATE) {
                // The count is capped at the expected amount: expecting 10 and receiving 16 lowers
                // expected to 0, not below.
                long counted = Math.min(expected.getStackSize(), what.getStackSize());
                expected.decStackSize(counted);
                postStatusMethod.invoke(cpu, expected);
                postChangeMethod.invoke(cpu, what.copy(), src);
                markDirtyMethod.invoke(cpu);
                state.lastActivity = now;
            }
            return true;
        } catch (Throwable t) {
            broken = true;
            AEGraphMod.LOG.error("CPU stabilizer disabled", t);
            return false;
        }
    }

    /**
     * Needs refreshNeeds to have run first, since state.needs is read. An item counts as needed if
     * it matches any substitutable input by type, by IGNORE_ALL fuzzy comparison or by ore.
     * Otherwise it is needed only while the CPU holds less than the exact total the remaining runs
     * consume: need 12 and hold 8 means needed, while hold 12 means not.
     */
    private static boolean isNeeded(CraftingCPUCluster cpu, State state, IAEItemStack what) throws Exception {
        for (IAEItemStack fuzzy : state.fuzzyNeeds) {
            if (fuzzy.isSameType(what)
                    || fuzzy.fuzzyComparison(what, FuzzyMode.IGNORE_ALL)
                    || fuzzy.sameOre(what)) {
                return true;
            }
        }
        IAEItemStack need = state.needs.findPrecise(what);
        if (need == null || need.getStackSize() <= 0) {
            return false;
        }
        IAEItemStack have = inventory(cpu).getItemList().findPrecise(what);
        return have == null || have.getStackSize() < need.getStackSize();
    }

    public static void onUpdate(CraftingCPUCluster cpu) {
        if (!usable()) {
            return;
        }
        try {
            long now = now(cpu);
            State state = state(cpu, now);
            // Runs at most once every 20 ticks per CPU.
            if (now - state.lastCheck < 20) {
                return;
            }
            state.lastCheck = now;

            Map<?, ?> tasks = (Map<?, ?>) tasksField.get(cpu);
            IItemList<IAEItemStack> waitingFor = list(waitingForField, cpu);
            boolean complete = isCompleteField.getBoolean(cpu);

            long signature = signature(cpu, tasks, waitingFor);
            // Activity means a changed signature, or a running job waiting on remote crafting.
            // That second case resets the stall timer on every check for as long as the wait
            // lasts.
            if (signature != state.lastSignature
                    || (!complete && RemoteCrafting.waitsForRemote(cpu, (IGrid) getGridMethod.invoke(cpu)))) {
                state.lastSignature = signature;
                state.lastActivity = now;
                state.warned = false;
            }

            // stallSeconds is converted at 20 ticks per second; zero or a negative value turns off
            // both stall actions.
            long stallTicks = AEGraphConfig.stallSeconds * 20L;

            if (complete) {
                // A finished job that still lists expected items gets a full stall period before
                // those waits are cleared, and the timer then restarts.
                if (stallTicks > 0 && !waitingFor.isEmpty() && now - state.lastActivity >= stallTicks) {
                    dropWaits(cpu);
                    AEGraphMod.LOG.info("CPU {}: dropped expected items that never arrived after the job finished",
                            name(cpu));
                    state.lastActivity = now;
                }
                return;
            }

            // If the job is not complete but no tasks remain, there is nothing to compute or
            // recover.
            if (tasks.isEmpty()) {
                return;
            }

            // Needs must be current before release and recover, because both read state.needs.
            refreshNeeds(cpu, state, now);

            if (AEGraphConfig.returnUnneededItems) {
                release(cpu, state);
            }

            // The timer restarts after recover, so recovery runs at most once per stall period.
            if (stallTicks > 0 && now - state.lastActivity >= stallTicks) {
                recover(cpu, state, tasks);
                state.lastActivity = now;
            }
        } catch (Throwable t) {
            broken = true;
            AEGraphMod.LOG.error("CPU stabilizer disabled", t);
        }
    }

    /**
     * Order-sensitive rolling hash over remaining runs, waited amounts and held amounts; only
     * sizes are hashed, not item identity. Overflow wraps, which is harmless because the value is
     * only compared for equality. Example: two tasks with 3 and 2 runs and nothing else give
     * (17*31+3)*31+2 = 16432.
     */
    private static long signature(CraftingCPUCluster cpu, Map<?, ?> tasks, IItemList<IAEItemStack> waitingFor)
            throws Exception {
        long sig = 17;
        for (Object progress : tasks.values()) {
            sig = sig * 31 + valueField.getLong(progress);
        }
        for (IAEItemStack s : waitingFor) {
            sig = sig * 31 + s.getStackSize();
        }
        for (IAEItemStack s : inventory(cpu).getItemList()) {
            sig = sig * 31 + s.getStackSize();
        }
        return sig;
    }

    /**
     * Rebuilds at most once per tick. For each task with runs left, every condensed input is added
     * times the remaining runs, so an input of 2 with 4 runs left adds 8, and the item list sums
     * the same item across tasks. Inputs of patterns that allow substitution are also kept,
     * unscaled, in fuzzyNeeds.
     */
    private static void refreshNeeds(CraftingCPUCluster cpu, State state, long now) throws Exception {
        if (state.needsComputedAt == now && state.needs != null) {
            return;
        }
        state.needsComputedAt = now;
        IItemList<IAEItemStack> needs = AEApi.instance().storage().createItemList();
        List<IAEItemStack> fuzzy = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) tasksField.get(cpu)).entrySet()) {
            long runs = valueField.getLong(e.getValue());
            if (runs <= 0) {
                continue;
            }
            ICraftingPatternDetails details = (ICraftingPatternDetails) e.getKey();
            for (IAEItemStack in : details.getCondensedInputs()) {
                if (in != null) {
                    needs.add(in.copy().setStackSize(in.getStackSize() * runs));
                    if (details.canSubstitute()) {
                        fuzzy.add(in);
                    }
                }
            }
        }
        state.needs = needs;
        state.fuzzyNeeds = fuzzy;
    }

    /**
     * Moves everything beyond what the remaining runs need from the CPU inventory to ME storage.
     * The final output is skipped, and so is any item matched by a substitutable input. Example:
     * holding 20 while needing 12 gives a surplus of 8.
     */
    private static void release(CraftingCPUCluster cpu, State state) throws Exception {
        IMEInventory<IAEItemStack> storage = storage(cpu);
        if (storage == null) {
            return;
        }
        MECraftingInventory inventory = inventory(cpu);
        Object finalOutput = finalOutputField.get(cpu);
        BaseActionSource src = (BaseActionSource) machineSrcField.get(cpu);

        // Surplus is collected first and moved afterwards, so the inventory list is not changed
        // while it is being iterated.
        List<IAEItemStack> extra = new ArrayList<>();
        for (IAEItemStack have : inventory.getItemList()) {
            if (have.getStackSize() <= 0) {
                continue;
            }
            if (Objects.equals(finalOutput, have)) {
                continue;
            }
            // This check runs only when substitutable inputs exist. A fuzzy match, or a shortfall
            // against the exact need, keeps the whole stack in the CPU.
            if (!state.fuzzyNeeds.isEmpty()
                    && isNeeded(cpu, state, have.copy().setStackSize(1))) {
                continue;
            }
            IAEItemStack need = state.needs.findPrecise(have);
            long surplus = have.getStackSize() - (need == null ? 0 : need.getStackSize());
            if (surplus > 0) {
                extra.add(have.copy().setStackSize(surplus));
            }
        }
        if (extra.isEmpty()) {
            return;
        }
        boolean moved = false;
        // Cleared in finally, so an exception cannot leave passThrough answering true for good.
        releasing = true;
        try {
            for (IAEItemStack stack : extra) {
                IAEItemStack taken = inventory.extractItems(stack, Actionable.MODULATE, src);
                if (taken == null || taken.getStackSize() <= 0) {
                    continue;
                }
                // Whatever storage refuses goes back into the CPU inventory, and only the stored
                // part is posted. Example: take 8, storage accepts 5, so 3 go back and 5 are
                // reported.
                IAEItemStack left = storage.injectItems(taken.copy(), Actionable.MODULATE, src);
                long stored = taken.getStackSize() - (left == null ? 0 : left.getStackSize());
                if (left != null && left.getStackSize() > 0) {
                    inventory.injectItems(left, Actionable.MODULATE, src);
                }
                if (stored > 0) {
                    postChangeMethod.invoke(cpu, taken.copy().setStackSize(stored), src);
                    moved = true;
                }
            }
        } finally {
            releasing = false;
        }
        if (moved) {
            markDirtyMethod.invoke(cpu);
        }
    }

    /**
     * Supply is estimated as the items held plus everything the remaining runs will produce. Only
     * needed amounts that this supply cannot cover are pulled from storage. Example: need 16, hold
     * 4, tasks will make 8, so 4 are pulled.
     */
    private static void recover(CraftingCPUCluster cpu, State state, Map<?, ?> tasks) throws Exception {
        IMEInventory<IAEItemStack> storage = storage(cpu);
        if (storage == null) {
            return;
        }
        MECraftingInventory inventory = inventory(cpu);
        BaseActionSource src = (BaseActionSource) machineSrcField.get(cpu);

        IItemList<IAEItemStack> supply = AEApi.instance().storage().createItemList();
        for (IAEItemStack have : inventory.getItemList()) {
            supply.add(have.copy());
        }
        for (Map.Entry<?, ?> e : tasks.entrySet()) {
            long runs = valueField.getLong(e.getValue());
            if (runs <= 0) {
                continue;
            }
            for (IAEItemStack out : ((ICraftingPatternDetails) e.getKey()).getCondensedOutputs()) {
                if (out != null) {
                    supply.add(out.copy().setStackSize(out.getStackSize() * runs));
                }
            }
        }

        List<IAEItemStack> lacking = new ArrayList<>();
        for (IAEItemStack need : state.needs) {
            IAEItemStack has = supply.findPrecise(need);
            long lack = need.getStackSize() - (has == null ? 0 : has.getStackSize());
            if (lack > 0) {
                lacking.add(need.copy().setStackSize(lack));
            }
        }

        long pulled = pull(storage, inventory, lacking, src);

        // If nothing could be pulled, it retries with one run's worth of each exact input that a
        // task with runs left does not hold, skipping substitutable patterns. This can start a
        // step whose inputs were counted as covered by outputs not yet made.
        if (pulled == 0) {
            List<IAEItemStack> seeds = new ArrayList<>();
            for (Map.Entry<?, ?> e : tasks.entrySet()) {
                if (valueField.getLong(e.getValue()) <= 0) {
                    continue;
                }
                ICraftingPatternDetails details = (ICraftingPatternDetails) e.getKey();
                if (details.canSubstitute()) {
                    continue;
                }
                for (IAEItemStack in : details.getCondensedInputs()) {
                    if (in == null) {
                        continue;
                    }
                    IAEItemStack has = inventory.getItemList().findPrecise(in);
                    long lack = in.getStackSize() - (has == null ? 0 : has.getStackSize());
                    if (lack > 0) {
                        seeds.add(in.copy().setStackSize(lack));
                    }
                }
            }
            pulled = pull(storage, inventory, seeds, src);
            // The seeds are added to lacking only so they appear in the log message below.
            if (pulled == 0) {
                lacking.addAll(seeds);
            }
        }

        if (pulled > 0) {
            AEGraphMod.LOG.info("CPU {}: stalled, took {} missing items from ME storage", name(cpu), pulled);
            state.warned = false;
            markDirtyMethod.invoke(cpu);
            return;
        }

        // While a product is still owed, the job is kept and a warning is logged once per stall.
        // Only when the final output is null or zero are the remaining tasks cleared and the job
        // completed.
        IAEItemStack finalOutput = (IAEItemStack) finalOutputField.get(cpu);
        if (finalOutput != null && finalOutput.getStackSize() > 0) {
            if (!state.warned) {
                state.warned = true;
                AEGraphMod.LOG.warn("CPU {}: crafting of {} is stuck, ME storage lacks {}",
                        name(cpu), ModelBuilder.displayName(finalOutput), names(lacking));
            }
            return;
        }

        tasks.clear();
        completeJobMethod.invoke(cpu);
        dropWaits(cpu);
        markDirtyMethod.invoke(cpu);
        AEGraphMod.LOG.info("CPU {}: requested items delivered, dropped remaining steps that lack {}",
                name(cpu), names(lacking));
    }

    /**
     * Extracts each wanted stack from storage and injects whatever came out into the CPU
     * inventory. It returns the total item count moved, and partial extractions count toward it.
     */
    private static long pull(IMEInventory<IAEItemStack> storage, MECraftingInventory inventory,
                             List<IAEItemStack> wanted, BaseActionSource src) {
        long pulled = 0;
        for (IAEItemStack want : wanted) {
            if (want.getStackSize() <= 0) {
                continue;
            }
            IAEItemStack got = storage.extractItems(want.copy(), Actionable.MODULATE, src);
            if (got != null && got.getStackSize() > 0) {
                inventory.injectItems(got, Actionable.MODULATE, src);
                pulled += got.getStackSize();
            }
        }
        return pulled;
    }

    /**
     * Waiting entries are copied before resetStatus clears them. Each copy is then posted as a
     * status change with size 0.
     */
    private static void dropWaits(CraftingCPUCluster cpu) throws Exception {
        IItemList<IAEItemStack> waitingFor = list(waitingForField, cpu);
        List<IAEItemStack> dropped = new ArrayList<>();
        for (IAEItemStack s : waitingFor) {
            dropped.add(s.copy());
        }
        waitingFor.resetStatus();
        for (IAEItemStack s : dropped) {
            postStatusMethod.invoke(cpu, s.setStackSize(0));
        }
        markDirtyMethod.invoke(cpu);
    }

    /**
     * Lists at most 8 stacks as "count x name" and appends ", ..." when there are more; an empty
     * list yields the deadlock text.
     */
    private static String names(List<IAEItemStack> stacks) {
        if (stacks.isEmpty()) {
            return "nothing (deadlock)";
        }
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < stacks.size() && k < 8; k++) {
            if (k > 0) {
                sb.append(", ");
            }
            sb.append(stacks.get(k).getStackSize()).append(" x ").append(ModelBuilder.displayName(stacks.get(k)));
        }
        if (stacks.size() > 8) {
            sb.append(", ...");
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static IItemList<IAEItemStack> list(Field field, CraftingCPUCluster cpu) throws IllegalAccessException {
        return (IItemList<IAEItemStack>) field.get(cpu);
    }

    private static MECraftingInventory inventory(CraftingCPUCluster cpu) throws IllegalAccessException {
        return (MECraftingInventory) inventoryField.get(cpu);
    }

    /**
     * Returns null when the CPU has no grid or the grid has no storage cache, in which case
     * release and recover do nothing.
     */
    private static IMEInventory<IAEItemStack> storage(CraftingCPUCluster cpu) throws Exception {
        IGrid grid = (IGrid) getGridMethod.invoke(cpu);
        if (grid == null) {
            return null;
        }
        IStorageGrid sg = grid.getCache(IStorageGrid.class);
        return sg == null ? null : sg.getItemInventory();
    }
}
