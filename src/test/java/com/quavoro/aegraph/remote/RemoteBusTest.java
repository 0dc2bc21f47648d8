/*
 * Builds network A and network B with the Network test helper, links A's interface by a row of
 * cables to a Remote Crafting Bus that faces B's interface, and checks what A is offered and how
 * its orders run. The tests cover the patterns A sees, crafting on B's CPU, items A supplies,
 * missing and lacking reports, cancels on either side, save and load, drops when the bus breaks,
 * and the bus screen. Most tests call pair() first, which sets the shared fields a, b and bus used
 * by count, player, rightClick, reloadBus and least. The bus's queues, state and problems are read
 * from the NBT that describe() returns.
 */
package com.quavoro.aegraph.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.definitions.IBlocks;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.parts.IPartHost;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IItemList;
import appeng.api.util.AEColor;
import appeng.me.cache.CraftingGridCache;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.tile.misc.TileInterface;
import appeng.util.item.AEItemStack;

import com.quavoro.aegraph.AEGraphConfig;
import com.quavoro.aegraph.AEGraphMod;
import com.quavoro.aegraph.GameRunner;
import com.quavoro.aegraph.Network;
import com.quavoro.aegraph.Network.Process;
import com.quavoro.aegraph.client.GuiRemoteBus;
import com.quavoro.aegraph.network.AEGraphNetwork;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 8: a Remote Crafting Bus on network A offers network B's patterns to A and orders them from B. */
@RunWith(GameRunner.class)
public class RemoteBusTest {

    static final ItemStack CLAY = new ItemStack(Items.field_151119_aD);
    static final ItemStack BRICK = new ItemStack(Items.field_151118_aC);
    static final ItemStack BLOCK = new ItemStack(Blocks.field_150336_V);
    static final ItemStack SAND = new ItemStack(Blocks.field_150354_m);
    static final ItemStack GLASS = new ItemStack(Blocks.field_150359_w);
    static final ItemStack BOTTLE = new ItemStack(Items.field_151069_bo);
    static final ItemStack WOOL = new ItemStack(Blocks.field_150325_L);
    /**
     * AE block definitions and the client instance, shared by the helpers below.
     */
    static final IBlocks AE = AEApi.instance().definitions().blocks();
    static final Minecraft MC = Minecraft.func_71410_x();

    Network a;
    Network b;
    /**
     * Set by pair(): the bus placed on the cable next to B's interface.
     */
    PartRemoteBus bus;

    /**
     * A one-input process; tests set every to 20 or 60 so that B stays busy long enough to
     * observe, and to 0 when pacing does not matter.
     */
    static Process step(final int every, final ItemStack in, final ItemStack... out) {
        final Process p = new Process(new ItemStack[]{in}, out);
        p.every = every;
        return p;
    }

    static ItemStack of(final ItemStack s, final int n) {
        // Copies the stack so the shared constants keep their own size.
        final ItemStack c = s.func_77946_l();
        c.field_77994_a = n;
        return c;
    }

    /** A cable bus with a glass cable at (x, 100, z); with {@code bus}, the bus is placed by its item on the south. */
    static PartRemoteBus cable(final World w, final int x, final int z, final boolean bus) {
        w.func_147465_d(x, 100, z, AE.multiPart().maybeBlock().get(), 0, 3);
        final IPartHost host = (IPartHost) w.func_147438_o(x, 100, z);
        host.addPart(AEApi.instance().definitions().parts().cableGlass().stack(AEColor.Transparent, 1),
            ForgeDirection.UNKNOWN, null);
        if (bus) {
            // Side 3 is the south face, so the bus sits on the south of the cable and is fetched
            // from SOUTH below; without a bus, the part lookup gives null.
            AEGraphMod.remoteBus.func_77648_a(new ItemStack(AEGraphMod.remoteBus), null, w, x, 100, z, 3, 0, 0, 0);
        }
        return (PartRemoteBus) host.getPart(ForgeDirection.SOUTH);
    }

    static void iface(final World w, final int x, final int z, final Process p) {
        // The interface receives one encoded pattern in slot 0 of its "patterns" inventory.
        w.func_147465_d(x, 100, z, AE.iface().maybeBlock().get(), 0, 3);
        ((TileInterface) w.func_147438_o(x, 100, z)).getInventoryByName("patterns").func_70299_a(0, Network.pattern(p));
    }

    /** Network A, network B in the next row, and cables from A's interface to a bus facing B's interface. */
    void pair(final Process[] onA, final Process... onB) throws Exception {
        a = new Network(true, onA);
        b = new Network(false, onB);
        // Cables fill every cell from just past A to just before B, and only the last one gets the
        // bus. Each loop pass overwrites bus, so it ends as that last part.
        for (int z = a.z + 1; z < b.z; z++) {
            bus = cable(a.world, 3, z, z == b.z - 1);
        }
        // Setup fails unless, within 100 ticks, A sees exactly one remote pattern for the first
        // output of B's first process.
        assertTrue(Network.tickUntil(() -> remote(patterns(a, onB[0].out[0])) == 1, 100));
    }

    static List<ICraftingPatternDetails> patterns(final Network n, final ItemStack item) {
        return ((CraftingGridCache) n.crafting()).getCraftingFor(AEItemStack.create(item));
    }

    static int remote(final List<ICraftingPatternDetails> patterns) {
        return (int) patterns.stream().filter(p -> p instanceof RemotePattern).count();
    }

    int count(final String list) {
        // Type 10 is a compound tag, so this counts the entries in a list that describe() writes.
        return bus.describe().func_150295_c(list, 10).func_74745_c();
    }

    static boolean busy(final Network n) {
        return n.crafting().getCpus().stream().anyMatch(ICraftingCPU::isBusy);
    }

    /** The client plays as a player standing {@code dz} blocks south of the bus. */
    EntityPlayerMP player(final int dz) {
        final EntityPlayerMP p = new EntityPlayerMP(a.world, "Steve");
        // With dz 0 the player stands in the bus's own block.
        p.func_70107_b(3, 100, b.z - 1 + dz);
        MC.field_71439_g = p;
        return p;
    }

    /** The player right-clicks the bus's face; whether the block used the click. */
    boolean rightClick(final EntityPlayerMP p) {
        // Clicks side 3 of the bus's block, with the hit point on that face.
        return AE.multiPart().maybeBlock().get().func_149727_a(a.world, 3, 100, b.z - 1, p, 3, 0.5f, 0.5f, 1f);
    }

    @Test
    public void aSeesEachItemOfBsFacingInterfaceAsOneStepWithoutInputs() throws Exception {
        pair(new Process[]{step(0, WOOL, BRICK)}, step(0, CLAY, BRICK), step(0, of(BRICK, 4), BLOCK),
            step(0, SAND, GLASS, of(BOTTLE, 2)));
        // This second interface, with a sand to clay pattern, does not face the bus, so A is never
        // offered clay (checked below).
        iface(b.world, 2, b.z + 1, step(0, SAND, of(CLAY, 4)));
        b.inject(of(CLAY, 3));
        Network.tick(5);
        // Each output of B's facing interface becomes a separate zero-input remote pattern for A.
        // Glass and bottle come from one pattern but are listed apart, and the bottle's pattern
        // keeps its amount of 2.
        for (ItemStack made : new ItemStack[]{BLOCK, GLASS, BOTTLE}) {
            final List<ICraftingPatternDetails> list = patterns(a, made);
            assertEquals(1, list.size());
            assertEquals(0, list.get(0).getCondensedInputs().length);
            assertEquals(made == BOTTLE ? 2 : 1, ((RemotePattern) list.get(0)).output().getStackSize());
        }
        // For brick, A has its own wool pattern plus one remote pattern.
        assertEquals(2, patterns(a, BRICK).size());
        assertEquals(1, remote(patterns(a, BRICK)));
        assertEquals(0, patterns(a, CLAY).size());
        assertEquals(1, patterns(b, CLAY).size());
        assertEquals(1, patterns(b, BRICK).size());
        assertEquals(0, a.stored(CLAY));
        // stateArg holds the coordinates of the interface the bus faces.
        assertEquals("3 100 " + b.z, bus.describe().func_74779_i("stateArg"));
    }

    @Test
    public void theStateSaysWhyNothingIsOffered() throws Exception {
        final Network n = new Network(false);
        final int z = n.z + 2;
        // A lone bus at (7, z) that faces (7, z + 1) and has no power yet.
        final PartRemoteBus lone = cable(n.world, 7, z, true);
        final String[] states = {"offline", "noInterface", "remoteOffline", "ok", "sameGrid"};
        // Traced: first a cell at (7, z - 1) powers the bus (noInterface). Step 2 adds an
        // unpowered interface (remoteOffline). A cell at (8, z + 1) then powers it (ok). Finally a
        // cell at (8, z) touches both the cable and the interface and joins them into one grid
        // (sameGrid). The null entry is skipped because i == 2 takes the other branch.
        final int[][] cells = {{7, z - 1}, null, {8, z + 1}, {8, z}};
        for (int i = 0; i < states.length; i++) {
            if (i == 2) {
                iface(n.world, 7, z + 1, step(0, CLAY, BRICK));
            } else if (i > 0) {
                n.world.func_147465_d(cells[i - 1][0], 100, cells[i - 1][1], AE.energyCellCreative().maybeBlock().get(), 0, 3);
            }
            final NBTTagCompound state = lone.describe();
            assertEquals("aegraph.remote.state." + states[i], state.func_74779_i("state"));
            assertEquals(i == 3 ? "7 100 " + (z + 1) : "", state.func_74779_i("stateArg"));
            assertEquals(i == 3 ? 1 : 0, state.func_150295_c("exports", 10).func_74745_c());
        }
    }

    @Test
    public void aRequestForWhatOnlyBMakesRunsBsChainOnBsCpu() throws Exception {
        pair(new Process[]{step(0, WOOL, BRICK)}, step(0, CLAY, BRICK), step(0, of(BRICK, 4), BLOCK));
        b.inject(of(CLAY, 5));
        final ICraftingJob job = a.plan(a.source, BLOCK, 1);
        final IItemList<IAEItemStack> plan = AEApi.instance().storage().createItemList();
        job.populatePlan(plan);
        final List<IAEItemStack> planned = new ArrayList<>();
        plan.forEach(planned::add);
        // A's plan holds only the block, with size 0: the remote pattern has no inputs, so nothing
        // is taken from A's storage.
        assertEquals(List.of(AEItemStack.create(BLOCK)), planned);
        assertEquals(0, planned.get(0).getStackSize());

        final ICraftingLink link = a.crafting().submitJob(job, null, null, false, a.source);
        final boolean[] bWorked = new boolean[1];
        // bWorked latches true once B's CPU is seen busy, so the wait also proves that B did the
        // crafting.
        assertTrue(Network.tickUntil(() -> (bWorked[0] |= busy(b)) && link.isDone(), 600));
        Network.tick(5);
        assertEquals(1, a.stored(BLOCK));
        // 5 clay minus the 4 used for the bricks of one block leaves 1.
        assertEquals(1, b.stored(CLAY));
        assertEquals(0, b.stored(BRICK) + b.stored(BLOCK));
        assertFalse(busy(a) || busy(b));
    }

    @Test
    public void aUsesItsOwnPatternFirstUnlessTheBusIsExclusive() throws Exception {
        pair(new Process[]{step(0, WOOL, BRICK)}, step(0, CLAY, BRICK));
        a.inject(of(WOOL, 4));
        b.inject(of(CLAY, 4));
        // Without exclusive, A's own wool pattern is used: 2 wool are spent and B's clay is
        // untouched.
        final ICraftingLink own = a.craft(BRICK, 2);
        assertTrue(Network.tickUntil(() -> busy(b) || own.isDone(), 400));
        assertEquals(2, a.stored(WOOL));
        assertEquals(4, b.stored(CLAY));

        player(0);
        // Arguments after the bus position turn exclusive on. The request is sent as the client
        // player set just above.
        AEGraphNetwork.sendRemoteBusSetting(3, 100, b.z - 1, 3, 1);
        Network.tick(2);
        assertEquals(1, patterns(a, BRICK).size());
        assertTrue(((RemotePattern) patterns(a, BRICK).get(0)).isExclusive());
        final boolean graph = AEGraphConfig.enabled;
        try {
            // Orders of 3 and then 1 brick, with the graph planner off and then on; each must take
            // n clay from B and no wool from A.
            for (int n : new int[]{3, 1}) {
                AEGraphConfig.enabled = n == 1;
                final long clay = b.stored(CLAY);
                final ICraftingLink link = a.craft(BRICK, n);
                assertTrue(Network.tickUntil(link::isDone, 600));
                Network.tick(5);
                assertEquals(clay - n, b.stored(CLAY));
                assertEquals(2, a.stored(WOOL));
            }
        } finally {
            // Restored even if an assertion fails, so the following tests see the original
            // setting.
            AEGraphConfig.enabled = graph;
        }
        // 2 own bricks plus 3 and 1 made remotely gives 6.
        assertEquals(6, a.stored(BRICK));
    }

    @Test
    public void whatBLacksComesFromAOncePerOrderAndWhatNeitherHasIsReported() throws Exception {
        pair(new Process[0], step(0, CLAY, BRICK));
        a.inject(of(CLAY, 8));
        final ICraftingLink first = a.craft(BRICK, 4);
        // B has no clay, so the bus moves the order's 4 clay from A to B.
        assertTrue(Network.tickUntil(() -> b.stored(CLAY) == 4, 200));
        // B uses the clay up before it plans again: the bus does not supply this order twice
        b.storage().getItemInventory().extractItems(AEItemStack.create(of(CLAY, 4)), Actionable.MODULATE, b.source);
        assertTrue(Network.tickUntil(() -> bus.describe().func_74764_b("problem"), 100));
        // After that clay vanishes, the bus reports it missing rather than taking more from A.
        assertEquals("aegraph.remote.problem.missing", bus.describe().func_74779_i("problem"));
        b.inject(of(CLAY, 4));
        assertTrue(Network.tickUntil(first::isDone, 600));
        Network.tick(5);
        assertEquals(4, a.stored(BRICK));
        assertEquals(4, a.stored(CLAY));
        assertEquals(0, b.stored(CLAY));

        final ICraftingLink second = a.craft(BRICK, 5);
        assertTrue(Network.tickUntil(() -> bus.describe().func_74764_b("problem"), 200));
        final NBTTagCompound state = bus.describe();
        // The second order needs 5 clay but A holds 4, so it reports 1 lacking and sends none of
        // the 4.
        assertEquals("aegraph.remote.problem.lacking", state.func_74779_i("problem"));
        assertEquals("1 x " + CLAY.func_82833_r(), state.func_74779_i("problemArg"));
        assertEquals(5, state.func_150295_c("queued", 10).func_150305_b(0).func_74763_f("amount"));
        assertEquals(4, a.stored(CLAY));
        // Cancelling in A must empty the bus's queue.
        second.cancel();
        assertTrue(Network.tickUntil(() -> count("queued") == 0, 200));
    }

    @Test
    public void cancelInADropsTheOrderAfterItsGraceAndCancelInBOrdersAgain() throws Exception {
        // Every 60 keeps B's job running longer than the 60 ticks waited after the cancel.
        pair(new Process[0], step(60, CLAY, BRICK));
        b.inject(of(CLAY, 8));
        ICraftingLink link = a.craft(BRICK, 4);
        assertTrue(Network.tickUntil(() -> busy(b), 300));
        link.cancel();
        Network.tick(60);
        // Within the grace period, B's job keeps going and the bus still lists it as running.
        assertTrue(busy(b));
        assertEquals(1, count("running"));
        assertTrue(Network.tickUntil(() -> !busy(b), 100));
        assertEquals(0, count("running") + count("queued"));
        assertFalse(busy(a));

        final long before = a.stored(BRICK);
        // The process is made quick for the second order. Cancelling B's CPUs must lead the bus to
        // order again, so A still receives 2 bricks.
        b.processes.get(0).every = 0;
        link = a.craft(BRICK, 2);
        assertTrue(Network.tickUntil(() -> busy(b), 300));
        for (ICraftingCPU cpu : b.crafting().getCpus()) {
            ((CraftingCPUCluster) cpu).cancel();
        }
        assertTrue(Network.tickUntil(link::isDone, 600));
        Network.tick(5);
        assertEquals(before + 2, a.stored(BRICK));
        assertFalse(busy(a) || busy(b));
    }

    /** Keeps the least number of bricks A's storage held; true. */
    boolean least(final long[] least) {
        least[0] = Math.min(least[0], a.stored(BRICK));
        return true;
    }

    /** Saves the bus's tile, leaves it out of the world for {@code ticks} ticks, then puts back the one loaded. */
    void reloadBus(final int ticks) {
        final NBTTagCompound saved = new NBTTagCompound();
        a.world.func_147438_o(3, 100, b.z - 1).func_145841_b(saved);
        // The tile entity is removed for the given ticks and then rebuilt from the saved NBT. The
        // bus field is fetched again because the old part object is gone.
        a.world.func_147475_p(3, 100, b.z - 1);
        Network.tick(ticks);
        a.world.func_147455_a(3, 100, b.z - 1, TileEntity.func_145827_c(saved));
        bus = (PartRemoteBus) ((IPartHost) a.world.func_147438_o(3, 100, b.z - 1)).getPart(ForgeDirection.SOUTH);
    }

    @Test
    public void ordersQueueAndUndeliveredItemsSurviveASaveAndLoad() throws Exception {
        final int stall = AEGraphConfig.stallSeconds;
        // A 1-second stall setting; it is restored in the finally block.
        AEGraphConfig.stallSeconds = 1;
        try {
            pair(new Process[]{new Process(new ItemStack[]{of(BRICK, 4), GLASS}, BLOCK)}, step(20, CLAY, BRICK),
                step(0, SAND, GLASS, of(BOTTLE, 2)));
            b.inject(of(CLAY, 4));
            final ICraftingJob job = a.plan(a.source, BLOCK, 1);
            // not planned: a CPU taken for stalled while it waits for the bus would pull these
            a.inject(of(BRICK, 4));
            final ICraftingLink link = a.crafting().submitJob(job, null, null, false, a.source);
            final long[] least = {4};
            // least starts at the 4 injected bricks, and a later check proves A's CPU never pulled
            // them.
            assertTrue(Network.tickUntil(() -> least(least) && count("deliver") > 0, 400));
            final NBTTagCompound before = bus.describe();
            reloadBus(0);
            final NBTTagCompound after = bus.describe();
            // Each of the three lists holds one entry, and each is unchanged by the save and load.
            for (String list : new String[]{"queued", "running", "deliver"}) {
                assertEquals(1, after.func_150295_c(list, 10).func_74745_c());
                assertEquals(before.func_150295_c(list, 10), after.func_150295_c(list, 10));
            }
            // The sand lets B make the glass; its 2 bottles stay on B.
            b.inject(SAND);
            assertTrue(Network.tickUntil(() -> least(least) && link.isDone(), 800));
            Network.tick(5);
            assertEquals(4, least[0]);
            assertEquals(1, a.stored(BLOCK));
            assertEquals(4, a.stored(BRICK));
            assertEquals(2, b.stored(BOTTLE));
            assertEquals(0, b.stored(CLAY) + b.stored(BRICK) + b.stored(GLASS));
            assertEquals(0, count("queued") + count("running") + count("deliver"));
            assertFalse(busy(a) || busy(b));
        } finally {
            AEGraphConfig.stallSeconds = stall;
        }
    }

    @Test
    public void breakingTheBusDropsWhatItHadNotDelivered() throws Exception {
        pair(new Process[0], step(20, CLAY, BRICK));
        b.inject(of(CLAY, 2));
        final ICraftingLink link = a.craft(BRICK, 2);
        assertTrue(Network.tickUntil(() -> count("deliver") > 0, 400));
        final List<ItemStack> drops = new ArrayList<>();
        ((IPartHost) a.world.func_147438_o(3, 100, b.z - 1)).getPart(ForgeDirection.SOUTH).getDrops(drops, false);
        a.world.func_147468_f(3, 100, b.z - 1);
        Network.tick(60);
        assertEquals(1, drops.size());
        // One stack of a single brick: what B had made but the bus had not yet delivered to A.
        assertTrue(drops.get(0).func_77969_a(BRICK) && drops.get(0).field_77994_a == 1);
        assertEquals(0, a.stored(BRICK));
        // Cancelled so A's order does not stay open.
        link.cancel();
    }

    @Test
    public void rightClickOpensTheScreenWhoseButtonTogglesExclusiveWithin8Blocks() throws Exception {
        pair(new Process[0], step(0, CLAY, BRICK));
        final EntityPlayerMP p = player(0);
        MC.runTick();
        MC.func_147108_a(null);
        // While the func_70095_a flag is on, the click is not used; with it off, it opens the
        // screen.
        p.func_70095_a(true);
        assertFalse(rightClick(p));
        p.func_70095_a(false);
        assertTrue(rightClick(p));
        MC.runTick();
        final GuiRemoteBus gui = (GuiRemoteBus) MC.field_71462_r;
        // The screen's state starts out equal to the bus's describe().
        assertEquals(bus.describe(), get(gui, GuiRemoteBus.class, "state"));
        final GuiButton button = ((List<GuiButton>) get(gui, GuiScreen.class, "field_146292_n")).get(0);
        final Method click = GuiScreen.class.getDeclaredMethod("func_73864_a", int.class, int.class, int.class);
        click.setAccessible(true);
        // squared distance from the bus's centre: 72.75 at 9 blocks south, 56.75 at 8
        for (int dz : new int[]{9, 8}) {
            p.func_70107_b(3, 100, b.z - 1 + dz);
            click.invoke(gui, button.field_146128_h + 1, button.field_146129_i + 1, 0);
            Network.tick(1);
            MC.runTick();
            assertEquals(dz == 8, bus.isExclusive());
            // Only the click from 8 blocks turns exclusive on and changes the label; the screen
            // stays open with a refreshed state.
            assertEquals(StatCollector.func_74838_a("aegraph.remote.gui.exclusive" + (dz == 8 ? "On" : "Off")),
                button.field_146126_j);
        }
        assertSame(gui, MC.field_71462_r);
        assertEquals(bus.describe(), get(gui, GuiRemoteBus.class, "state"));
    }

    @Test
    public void theOpenScreenAsksForTheBusStateEvery20ClientTicks() throws Exception {
        pair(new Process[0], step(0, CLAY, BRICK));
        assertTrue(rightClick(player(0)));
        MC.runTick();
        final GuiRemoteBus gui = (GuiRemoteBus) MC.field_71462_r;
        // Changed on the bus directly, so only the screen's periodic request can bring the new
        // state to the client.
        bus.setExclusive(true);
        // 21 ticks guarantee at least one request in a 20-tick period.
        for (int t = 0; t < 21; t++) {
            Network.tick(1);
            MC.runTick();
        }
        assertEquals(bus.describe(), get(gui, GuiRemoteBus.class, "state"));
    }

    @Test
    public void aLinkLoadedAfterItsJobEndedLeavesBsNextJobRunning() throws Exception {
        pair(new Process[0], step(0, CLAY, BRICK));
        b.inject(of(CLAY, 7));
        final ICraftingLink order = a.craft(BRICK, 1);
        assertTrue(Network.tickUntil(() -> count("deliver") > 0, 300));
        // saved as the brick reached B's CPU, loaded once that CPU has finished the job
        reloadBus(1);
        Network.tick(5);
        // B's own 6-brick job must finish, and the reloaded link must not cancel it or show it as
        // running.
        b.processes.get(0).every = 20;
        final ICraftingLink own = b.craft(BRICK, 6);
        assertTrue(Network.tickUntil(own::isDone, 400));
        assertEquals(6, b.stored(BRICK));
        assertEquals(0, count("running"));
        assertTrue(order.isDone());
    }

    static Object get(final Object o, final Class<?> type, final String name) throws Exception {
        // Reads a private field declared on the given class, which may be a superclass of o.
        final Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
