package com.quavoro.aegraph.ae;

import appeng.api.AEApi;
import appeng.api.config.FuzzyMode;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IItemList;
import appeng.crafting.MECraftingInventory;
import appeng.util.Platform;
import appeng.util.item.AEItemStack;

import com.google.common.collect.ImmutableList;
import com.quavoro.aegraph.AEGraphConfig;
import com.quavoro.aegraph.core.Problem;
import com.quavoro.aegraph.core.Recipe;
import com.quavoro.aegraph.remote.RemotePattern;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/**
 * Translates the grid's crafting patterns into a solver {@link Problem}.
 *
 * <p>The model is demand-driven: a backward closure from the target over the grid's patterns,
 * capped at {@code maxPatterns}. Substitutable crafting inputs become virtual items that any of
 * their alternatives can supply.
 */
final class ModelBuilder {

    /** Class name of fluid drop items, matched by name so that mod need not be present. */
    private static final String FLUID_DROP_CLASS = "com.glodblock.github.common.item.ItemFluidDrop";

    /** Everything {@link GraphCraftingJob} needs to plan and to build the simulation tree. */
    static final class Model {

        Problem problem;

        /** Item id → one-item stack. */
        final List<IAEItemStack> keys = new ArrayList<>();

        /** Pattern behind each problem recipe, by recipe id; {@code null} marks a virtual step. */
        final List<ICraftingPatternDetails> patterns = new ArrayList<>();

        /** Fluid drop items, by item id. */
        final boolean[] fluid;

        /** Virtual (&ldquo;any&rdquo;) items, by item id. */
        final boolean[] virtual;

        /** The storage snapshot the model was built from. */
        MECraftingInventory storage;

        /** {@code true} when the pattern cap cut the model short. */
        boolean truncated;

        Model(final boolean[] fluid, final boolean[] virtual) {
            this.fluid = fluid;
            this.virtual = virtual;
        }
    }

    private final Map<IAEItemStack, Integer> ids = new HashMap<>();

    private final List<IAEItemStack> keys = new ArrayList<>();

    /** Parallel to {@link #keys}: whether the id is a virtual item. */
    private final List<Boolean> virtual = new ArrayList<>();

    /** Virtual item id → its real alternatives (the original input first). */
    private final Map<Integer, List<Integer>> substitutes = new LinkedHashMap<>();

    /** Slot signature → virtual id, so equal demands share one node. */
    private final Map<String, Integer> virtualIds = new HashMap<>();

    /** World passed to {@link ICraftingPatternDetails#isValidItemForSlot}. */
    private World world;

    private MECraftingInventory storage;

    /** Items the grid can craft, one of each. */
    private IItemList<IAEItemStack> craftables;

    private ModelBuilder() {}

    static Model build(final IGrid grid,
                       final BaseActionSource source,
                       final IAEItemStack target,
                       final World world) {
        final ModelBuilder builder = new ModelBuilder();
        builder.world = world;
        return builder.run(grid, source, target);
    }

    /**
     * Ids are handed out in order, so an id is also the index into keys and virtual. Keys are
     * one-item copies, never the caller's stack.
     */
    private int id(final IAEItemStack stack) {
        Integer id = ids.get(stack);
        if (id == null) {
            final IAEItemStack key = stack.copy();
            key.setStackSize(1);
            id = keys.size();
            ids.put(key, id);
            keys.add(key);
            virtual.add(Boolean.FALSE);
        }
        return id;
    }

    private Model run(final IGrid grid, final BaseActionSource source, final IAEItemStack target) {
        final ICraftingGrid craftingGrid = grid.getCache(ICraftingGrid.class);
        final IStorageGrid storageGrid = grid.getCache(IStorageGrid.class);
        storage = new MECraftingInventory(storageGrid.getItemInventory(), source, false, false, false);

        final Map<IAEItemStack, ImmutableList<ICraftingPatternDetails>> byOutput =
            GridPatterns.of(craftingGrid);
        craftables = AEApi.instance().storage().createItemList();
        for (IAEItemStack key : byOutput.keySet()) {
            craftables.add(key.copy().setStackSize(1));
        }

        // The builder starts empty, so the target always gets id 0.
        final int targetId = id(target);
        final Set<ICraftingPatternDetails> chosen = new LinkedHashSet<>();
        final List<long[][]> io = new ArrayList<>();
        final ArrayDeque<Integer> queue = new ArrayDeque<>();
        final Set<Integer> expanded = new HashSet<>();
        queue.add(targetId);
        boolean truncated = false;

        while (!queue.isEmpty()) {
            final int item = queue.poll();
            // The queue may hold an id more than once; only its first visit is expanded.
            if (!expanded.add(item)) {
                continue;
            }
            final List<Integer> alternatives = substitutes.get(item);
            // A virtual item has no producer of its own; it is reached through the zero-cost
            // conversions added below.
            if (alternatives != null) {
                // A virtual item: any alternative may supply it, so all of them join the closure.
                for (final int real : alternatives) {
                    if (!expanded.contains(real)) {
                        queue.add(real);
                    }
                }
                continue;
            }
            final List<ICraftingPatternDetails> producers = byOutput.get(keys.get(item));
            if (producers == null) {
                // Nothing crafts it: a raw material.
                continue;
            }
            for (final ICraftingPatternDetails pattern : producers) {
                // A pattern that makes several closure items is taken only once.
                if (chosen.contains(pattern)) {
                    continue;
                }
                // Once the cap is hit, every later item breaks here too, so no further pattern is
                // added; the closure just drains the queue.
                if (chosen.size() >= AEGraphConfig.maxPatterns) {
                    truncated = true;
                    break;
                }
                // Rejected patterns do not count toward the cap.
                final long[][] recipe = describe(pattern, targetId);
                if (recipe == null) {
                    continue;
                }
                chosen.add(pattern);
                io.add(recipe);
                // Input ids may be virtual, which pulls their alternatives into the closure on a
                // later pass.
                for (long in : recipe[0]) {
                    if (!expanded.contains((int) in)) {
                        queue.add((int) in);
                    }
                }
            }
        }

        // Includes the virtual items created during the closure.
        final int n = keys.size();
        final long[] available = new long[n];
        final double[] weight = new double[n];
        final boolean[] craftable = new boolean[n];
        final double[] missingCost = new double[n];
        final boolean[] fluid = new boolean[n];
        final boolean[] isVirtual = new boolean[n];
        final String[] names = AEGraphConfig.logPlans ? new String[n] : null;
        for (int i = 0; i < n; i++) {
            final IAEItemStack key = keys.get(i);
            isVirtual[i] = virtual.get(i);
            fluid[i] = isFluidDrop(key);
            // The target's own stock and virtual items get no availability: the target has to be
            // produced, and virtual items are only supplied through their conversions.
            if (i != targetId && !isVirtual[i]) {
                final IAEItemStack stored = storage.getItemList().findPrecise(key);
                // Negative stored sizes clamp to zero.
                available[i] = stored == null ? 0 : Math.max(0L, stored.getStackSize());
            }
            weight[i] = weight(key, fluid[i]);
            // Virtual items count as craftable because their conversion recipes produce them.
            craftable[i] = isVirtual[i] || byOutput.containsKey(key);
            // The 0.001 floor keeps free items costly when missing: weight 0 with missingPenalty
            // 50 gives 0.05.
            missingCost[i] = Math.max(weight[i], 0.001d) * AEGraphConfig.missingPenalty;
            if (isVirtual[i]) {
                // A missing virtual item costs more than a missing real one.
                missingCost[i] *= 10;
            }
            if (names != null) {
                names[i] = (isVirtual[i] ? "any " : "") + displayName(key);
            }
        }
        // A missing target is priced far above any other shortfall.
        missingCost[targetId] = Math.max(1e8d, AEGraphConfig.missingPenalty * 10000d);

        final Model model = new Model(fluid, isVirtual);
        final List<Recipe> recipes = new ArrayList<>();
        int index = 0;
        for (ICraftingPatternDetails pattern : chosen) {
            // chosen and io were filled in the same insertion order, so index k pairs pattern k
            // with its arrays; recipe ids match model.patterns.
            final long[][] r = io.get(index++);
            recipes.add(new Recipe(toInt(r[0]), r[1], toInt(r[2]), r[3],
                runCost(pattern, r, weight), cpuOrder(pattern), pattern));
            model.patterns.add(pattern);
        }
        // Each alternative turns one-to-one into its virtual item at no cost.
        long order = Long.MIN_VALUE;
        // Conversions follow every pattern recipe; their order counts up from Long.MIN_VALUE, at
        // or below any cpuOrder.
        for (Map.Entry<Integer, List<Integer>> e : substitutes.entrySet()) {
            for (final int real : e.getValue()) {
                recipes.add(new Recipe(new int[] {real}, new long[] {1}, new int[] {e.getKey()}, new long[] {1},
                    0, order++, null));
                // A null entry keeps model.patterns aligned with recipe ids.
                model.patterns.add(null);
            }
        }
        model.keys.addAll(keys);
        model.storage = storage;
        model.truncated = truncated;
        model.problem = new Problem(n, targetId, target.getStackSize(), available, weight,
            craftable, missingCost, recipes, names);
        return model;
    }

    /**
     * Real candidates for one substitutable input: stored items and craftables that match it while
     * ignoring damage and NBT, and that the pattern accepts in the input's slot.
     */
    private List<IAEItemStack> alternatives(final ICraftingPatternDetails pattern,
                                            final IAEItemStack input,
                                            final int targetId) {
        final List<IAEItemStack> found = new ArrayList<>();
        final Set<IAEItemStack> seen = new HashSet<>();
        // The input is pre-marked as seen so it is never listed as its own alternative;
        // virtualItem puts it first itself.
        seen.add(input.copy().setStackSize(1));
        // Slot of the input in the crafting grid, for the isValidItemForSlot check.
        int slot = -1;
        if (pattern.isCraftable()) {
            final IAEItemStack[] slots = pattern.getInputs();
            // The first slot holding the same item type is the one checked.
            for (int k = 0; slots != null && k < slots.length && slot < 0; k++) {
                if (slots[k] != null && slots[k].isSameType(input)) {
                    slot = k;
                }
            }
            // An empty list leaves the input unsubstituted.
            if (slot < 0) {
                // The input sits in no slot of the pattern.
                return found;
            }
        }
        final List<IAEItemStack> candidates = new ArrayList<>();
        for (IAEItemStack s : storage.getItemList().findFuzzy(input, FuzzyMode.IGNORE_ALL)) {
            // Stored candidates need positive stock; craftable ones are added regardless.
            if (s.getStackSize() > 0) {
                candidates.add(s);
            }
        }
        candidates.addAll(craftables.findFuzzy(input, FuzzyMode.IGNORE_ALL));
        for (final IAEItemStack candidate : candidates) {
            final IAEItemStack key = candidate.copy().setStackSize(1);
            if (!seen.add(key)) {
                continue;
            }
            // A key without an id yet cannot be the target, which is always id 0.
            if (ids.containsKey(key) && ids.get(key) == targetId) {
                // The target never substitutes for its own ingredients.
                continue;
            }
            try {
                if (slot >= 0 && !pattern.isValidItemForSlot(slot, key.getItemStack(), world)) {
                    continue;
                }
            } catch (Throwable t) {
                // A candidate the pattern cannot evaluate is not a safe substitute.
                continue;
            }
            found.add(key);
        }
        return found;
    }

    /** The virtual item standing for {@code inputId} and its alternatives; equal sets share one. */
    private int virtualItem(final ICraftingPatternDetails pattern,
                            final IAEItemStack input,
                            final int inputId,
                            final List<IAEItemStack> alternatives) {
        // Signature is the input id then the alternative ids in found order, e.g. "3,7,9"; the
        // same ids in another order make a separate virtual item.
        final StringBuilder signature = new StringBuilder().append(inputId);
        final List<Integer> real = new ArrayList<>();
        real.add(inputId);
        for (IAEItemStack alt : alternatives) {
            // Registering each alternative gives it a real id the closure can expand.
            final int id = id(alt);
            real.add(id);
            signature.append(',').append(id);
        }
        final String key = signature.toString();
        final Integer existing = virtualIds.get(key);
        if (existing != null) {
            return existing;
        }
        // The virtual key is not put into ids, so id() on the input still returns the real item.
        final int id = keys.size();
        keys.add(input.copy().setStackSize(1));
        virtual.add(Boolean.TRUE);
        substitutes.put(id, real);
        virtualIds.put(key, id);
        return id;
    }

    /**
     * A pattern as solver arrays (input ids, input amounts, output ids, output amounts), or
     * {@code null} when it is broken (produces nothing) or consumes the target. Substitutable inputs
     * are replaced by their virtual item ({@link #virtualItem}).
     */
    private long[][] describe(final ICraftingPatternDetails pattern, final int targetId) {
        final IAEItemStack[] inputs = pattern.getCondensedInputs();
        final IAEItemStack[] outputs = pattern.getCondensedOutputs();
        // Null inputs or no outputs mark a broken pattern.
        if (inputs == null || outputs == null || outputs.length == 0) {
            return null;
        }
        final LinkedHashMap<Integer, Long> in = new LinkedHashMap<>();
        final LinkedHashMap<Integer, Long> out = new LinkedHashMap<>();
        // Substitution applies only to crafting-table patterns that allow it, and only when
        // enabled in the config.
        final boolean substitute = AEGraphConfig.substitutes
            && pattern.canSubstitute()
            && pattern.isCraftable();
        for (IAEItemStack stack : inputs) {
            if (stack == null || stack.getStackSize() <= 0) {
                continue;
            }
            int id = id(stack);
            // Checked on the real id before substitution, so a pattern consuming the target is
            // always dropped.
            if (id == targetId) {
                return null;
            }
            if (substitute) {
                final List<IAEItemStack> alternatives = alternatives(pattern, stack, targetId);
                if (!alternatives.isEmpty()) {
                    id = virtualItem(pattern, stack, id, alternatives);
                }
            }
            // Inputs mapped to the same id add up: 2 and 1 of one virtual item become 3.
            in.merge(id, stack.getStackSize(), Long::sum);
        }
        for (IAEItemStack stack : outputs) {
            if (stack != null && stack.getStackSize() > 0) {
                out.merge(id(stack), stack.getStackSize(), Long::sum);
            }
        }
        // Outputs that are all non-positive also mark the pattern broken.
        if (out.isEmpty()) {
            return null;
        }
        if (pattern.isCraftable()) {
            // Container items left behind by the crafting slots count as outputs.
            final IAEItemStack[] slots = pattern.getInputs();
            if (slots != null) {
                for (IAEItemStack slot : slots) {
                    if (slot != null) {
                        // Counted per slot: three slots each leaving one container add 3.
                        final ItemStack container = Platform.getContainerItem(slot.getItemStack());
                        if (container != null && container.field_77994_a > 0) {
                            out.merge(id(AEItemStack.create(container)),
                                (long) container.field_77994_a, Long::sum);
                        }
                    }
                }
            }
        }
        return new long[][]{ids(in), amounts(in), ids(out), amounts(out)};
    }

    /** Per-run cost: the base cycle price, plus the routing charge for non-exclusive RemotePatterns. */
    private static double runCost(final ICraftingPatternDetails pattern,
                                  final long[][] io,
                                  final double[] weight) {
        // Remote non-exclusive runs pay extra in proportion to output value: 4 outputs of weight 2
        // give value 8, cost patternRunCost + 8 * remoteCraftCost.
        if (!(pattern instanceof RemotePattern) || ((RemotePattern) pattern).isExclusive()) {
            // Local and exclusive remote patterns pay no routing cost.
            return AEGraphConfig.patternRunCost;
        }
        double value = 0;
        for (int k = 0; k < io[2].length; k++) {
            value += weight[(int) io[2][k]] * io[3][k];
        }
        return AEGraphConfig.patternRunCost + AEGraphConfig.remoteCraftCost * value;
    }

    /** Effective cost per item: override (exact meta, then bare id), else the fluid or item default. */
    private static double weight(final IAEItemStack key, final boolean fluid) {
        // Override keys are "name@damage" first, then the bare "name".
        if (!AEGraphConfig.costOverrides.isEmpty()) {
            final Object name = Item.field_150901_e.func_148750_c(key.getItem());
            if (name != null) {
                final Double withMeta = AEGraphConfig.costOverrides.get(name + "@" + key.getItemDamage());
                if (withMeta != null) {
                    return withMeta;
                }
                final Double plain = AEGraphConfig.costOverrides.get(name.toString());
                if (plain != null) {
                    return plain;
                }
            }
        }
        return fluid ? AEGraphConfig.fluidCostPerMb : AEGraphConfig.defaultItemCost;
    }

    /** Order across patterns: priority first, then the pattern's hash code. */
    private static long cpuOrder(final ICraftingPatternDetails pattern) {
        // Priority fills the high 32 bits, and the hash is shifted into [0, 2^32) below it, so a
        // higher priority always sorts above any hash: priority 1, hash -1 gives 2^32 + 2^31 - 1.
        return ((long) pattern.getPriority() << 32)
            + (pattern.hashCode() - (long) Integer.MIN_VALUE);
    }

    /**
     * An exact class-name match, so subclasses are not treated as fluid drops.
     */
    static boolean isFluidDrop(final IAEItemStack key) {
        return key.getItem() != null
            && FLUID_DROP_CLASS.equals(key.getItem().getClass().getName());
    }

    static String displayName(final IAEItemStack key) {
        try {
            return key.getItemStack().func_82833_r();
        } catch (Throwable t) {
            // The fallback name can read "null@damage" when the item is missing or unregistered.
            final Object name = key.getItem() == null ? null : Item.field_150901_e.func_148750_c(key.getItem());
            return name + "@" + key.getItemDamage();
        }
    }

    private static long[] ids(final Map<Integer, Long> map) {
        final long[] r = new long[map.size()];
        int k = 0;
        for (int id : map.keySet()) {
            r[k++] = id;
        }
        return r;
    }

    private static long[] amounts(final Map<Integer, Long> map) {
        final long[] r = new long[map.size()];
        int k = 0;
        for (long a : map.values()) {
            r[k++] = a;
        }
        return r;
    }

    /**
     * Narrowing is exact because every id was handed out as an int.
     */
    private static int[] toInt(final long[] a) {
        final int[] r = new int[a.length];
        for (int k = 0; k < a.length; k++) {
            r[k] = (int) a[k];
        }
        return r;
    }
}
