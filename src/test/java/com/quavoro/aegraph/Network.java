package com.quavoro.aegraph;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.definitions.IBlocks;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridHost;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.security.MachineSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.data.IAEItemStack;
import appeng.tile.misc.TileInterface;
import appeng.tile.storage.TileDrive;
import appeng.util.item.AEItemStack;

import com.quavoro.aegraph.ae.GraphCraftingJob;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Test helper: an ME network placed in the world as {@code SelfTest} places one (co-processor, 1k crafting storage,
 * energy cell, drive with a 64k cell, interface with encoded patterns, a chest in front of it), where the chest plays
 * the machine: each tick the inputs the interface pushed into it are turned into outputs injected into storage.
 */
public final class Network {

    /** One machine process: what it takes from the chest and what it gives to the network. */
    public static final class Process {
        public final ItemStack[] in;
        public final ItemStack[] out;
        /** What the machine really gives, when it differs from the pattern. */
        public ItemStack[] real;
        /**
         * Crafting patterns get their inputs padded to nine slots.
         */
        public boolean crafting;
        /**
         * A substituting machine matches inputs by item alone, not by the full stack comparison.
         */
        public boolean substitute;
        /** Runs at most once every this many ticks; 0 = as often as it can. */
        public int every;

        public Process(final ItemStack[] in, final ItemStack... out) {
            this.in = in;
            this.out = out;
            // Unless a test replaces it, the machine gives exactly what the pattern says.
            this.real = out;
        }
    }

    /**
     * Networks whose machines run on every tick; never cleared, so they last as long as this
     * loader's game.
     */
    private static final List<Network> LIVE = new ArrayList<>();
    private static int rows;

    public final World world = DimensionManager.getWorld(0);
    public final int x = 0;
    public final int y = 100;
    /**
     * Each network takes the next row, 8 blocks further along z: the third one made sits at z 16.
     * Both constructors count, so a new game's rows follow the same order as the old one's
     * placement.
     */
    public final int z = 8 * rows++;
    public final TileInterface iface;
    public final MachineSource source;
    public final List<Process> processes = new ArrayList<>();

    /** Places the network; {@code coprocessor} puts a Graph Co-Processor into its CPU. */
    public Network(final boolean coprocessor, final Process... processes) {
        // Layout along x at y 100: co-processor at x-1, crafting storage at x, energy cell x+1,
        // drive x+2, interface x+3, chest x+4.
        final IBlocks ae = AEApi.instance().definitions().blocks();
        if (coprocessor) {
            put(-1, AEGraphMod.coprocessor);
        }
        put(0, ae.craftingStorage1k().maybeBlock().get());
        put(1, ae.energyCellCreative().maybeBlock().get());
        put(2, ae.drive().maybeBlock().get());
        put(3, ae.iface().maybeBlock().get());
        put(4, Blocks.field_150486_ae);
        ((TileDrive) world.func_147438_o(x + 2, y, z)).getInternalInventory()
            .func_70299_a(0, AEApi.instance().definitions().items().cell64k().maybeStack(1).get());
        iface = (TileInterface) world.func_147438_o(x + 3, y, z);
        source = new MachineSource(iface);
        for (Process p : processes) {
            addPattern(p);
        }
        LIVE.add(this);
        // Runs two ticks, machines included, before the caller touches the grid.
        tick(2);
    }

    /** The network that a loaded world holds in the next row, with its machine doing {@code processes}. */
    public Network(final Process... processes) {
        // Places nothing, adds no patterns and runs no tick; processes must be given in the order
        // of the loaded pattern slots.
        iface = (TileInterface) world.func_147438_o(x + 3, y, z);
        source = new MachineSource(iface);
        this.processes.addAll(List.of(processes));
        LIVE.add(this);
    }

    private void put(final int dx, final Block block) {
        world.func_147465_d(x + dx, y, z, block, 0, 3);
    }

    public void addPattern(final Process p) {
        // The slot index equals the number of processes so far, so process i sits in pattern slot
        // i.
        iface.getInventoryByName("patterns").func_70299_a(processes.size(), pattern(p));
        processes.add(p);
    }

    /** The encoded pattern, in the NBT format of {@code SelfTest.processingPattern}. */
    public static ItemStack pattern(final Process p) {
        final NBTTagList in = new NBTTagList();
        for (ItemStack s : p.in) {
            in.func_74742_a(s.func_77955_b(new NBTTagCompound()));
        }
        while (p.crafting && in.func_74745_c() < 9) {
            in.func_74742_a(new NBTTagCompound());
        }
        final NBTTagList out = new NBTTagList();
        for (ItemStack s : p.out) {
            out.func_74742_a(s.func_77955_b(new NBTTagCompound()));
        }
        final NBTTagCompound data = new NBTTagCompound();
        data.func_74782_a("in", in);
        data.func_74782_a("out", out);
        data.func_74757_a("crafting", p.crafting);
        data.func_74757_a("substitute", p.substitute);
        final ItemStack pattern = AEApi.instance().definitions().items().encodedPattern().maybeStack(1).get();
        pattern.func_77982_d(data);
        return pattern;
    }

    public IGrid grid() {
        return ((IGridHost) iface).getGridNode(ForgeDirection.UNKNOWN).getGrid();
    }

    public ICraftingGrid crafting() {
        return grid().getCache(ICraftingGrid.class);
    }

    public IStorageGrid storage() {
        return grid().getCache(IStorageGrid.class);
    }

    public void inject(final ItemStack stack) {
        // A non-null result is the leftover the network could not store.
        if (storage().getItemInventory().injectItems(AEItemStack.create(stack), Actionable.MODULATE, source) != null) {
            throw new IllegalStateException("network refused " + stack);
        }
    }

    public long stored(final ItemStack stack) {
        final IAEItemStack s = storage().getItemInventory().getStorageList().findPrecise(AEItemStack.create(stack));
        // An item the network doesn't hold counts as 0.
        return s == null ? 0 : s.getStackSize();
    }

    /** Asks the network to plan {@code amount} of {@code what}, as a terminal does, and waits for the plan. */
    public ICraftingJob plan(final BaseActionSource src, final ItemStack what, final long amount) throws Exception {
        final Future<ICraftingJob> future = crafting().beginCraftingJob(world, grid(), src,
            AEItemStack.create(what).setStackSize(amount), null);
        // AE2's own plan, calculated beside the graph plan, is ready before the graph plan is finished
        for (int t = 0; t < 2000 && future instanceof GraphCraftingJob job && job.stockJob() == null; t++) {
            Thread.sleep(1);
        }
        // Then ticks up to 400 times for the whole plan.
        if (!tickUntil(future::isDone, 400)) {
            throw new AssertionError("no plan for " + amount + " " + what);
        }
        return future.get();
    }

    /** Plans and submits the request, letting AE2 pick the CPU. */
    public ICraftingLink craft(final ItemStack what, final long amount) throws Exception {
        return crafting().submitJob(plan(source, what, amount), null, null, false, source);
    }

    /** Ticks the server, with every network's machines at work after each tick. */
    public static void tick(final int ticks) {
        for (int t = 0; t < ticks; t++) {
            Game.tick(1);
            for (Network n : LIVE) {
                n.runMachine();
            }
        }
    }

    /** Ticks until {@code done}, at most {@code max} ticks; whether it got done. */
    public static boolean tickUntil(final BooleanSupplier done, final int max) throws InterruptedException {
        for (int t = 0; t < max && !done.getAsBoolean(); t++) {
            tick(1);
            // The sleep gives threads working off the tick time between ticks.
            Thread.sleep(2);
        }
        // Checked again, since the last tick may have finished it.
        return done.getAsBoolean();
    }

    private void runMachine() {
        final IInventory chest = (IInventory) world.func_147438_o(x + 4, y, z);
        final boolean[] ran = new boolean[processes.size()];
        // Passes repeat until one runs nothing, so an unthrottled process runs as often as the
        // chest's inputs allow in one tick; processes are tried from last to first.
        for (boolean worked = true; worked;) {
            worked = false;
            for (int i = processes.size() - 1; i >= 0; i--) {
                final Process p = processes.get(i);
                // A throttled process runs at most once per tick, and only when the tick count is
                // a multiple of every: 0, 10, 20 for every 10. Any process also needs all of its
                // inputs.
                if (p.every > 0 && (ran[i] || Game.server.func_71259_af() % p.every != 0) || !take(chest, p, true)) {
                    continue;
                }
                // Simulated first, so nothing is taken when one input is short.
                take(chest, p, false);
                for (ItemStack out : p.real) {
                    inject(out.func_77946_l());
                }
                // Only throttled processes are marked, since the others may run again in the same
                // tick.
                ran[i] = p.every > 0;
                worked = true;
            }
        }
    }

    /** Whether the chest holds all inputs of {@code p}; takes them unless {@code simulate}. */
    private static boolean take(final IInventory chest, final Process p, final boolean simulate) {
        for (ItemStack in : p.in) {
            int need = in.field_77994_a;
            // An input may be gathered from several slots; need counts what is still missing.
            for (int s = 0; s < chest.func_70302_i_() && need > 0; s++) {
                final ItemStack have = chest.func_70301_a(s);
                if (have != null && (p.substitute ? have.func_77973_b() == in.func_77973_b() : have.func_77969_a(in))) {
                    final int n = Math.min(need, have.field_77994_a);
                    need -= n;
                    if (!simulate) {
                        chest.func_70298_a(s, n);
                    }
                }
            }
            if (need > 0) {
                return false;
            }
        }
        return true;
    }
}
