/*
 * Tests the Graph Co-Processor block from the client side using the shared Minecraft instance MC:
 * a right-click returns a plan that the next client tick opens as a GuiPlanGraph, whose private
 * fields get reads by reflection. Before each click, use ticks the client and clears its screen,
 * and player makes the clicking player the client player, so every click starts from a known
 * state. The tests cover which plan is shown (none, a preview or the running one), when a
 * sneak-click opens AE2's crafting CPU GUI, and that the plan survives an NBT save and load.
 */
package com.quavoro.aegraph.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import appeng.api.AEApi;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.core.sync.GuiBridge;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.util.Platform;

import com.quavoro.aegraph.AEGraphMod;
import com.quavoro.aegraph.GameRunner;
import com.quavoro.aegraph.Network;
import com.quavoro.aegraph.client.GuiPlanGraph;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ChatComponentTranslation;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 5: the Graph Co-Processor shows its CPU's plan on the client, opens the CPU GUI and keeps its plan. */
@RunWith(GameRunner.class)
public class CoprocessorTest {

    static final ItemStack GRAVEL = new ItemStack(Blocks.field_150351_n);
    static final ItemStack FLINT = new ItemStack(Items.field_151145_ak);
    static final Minecraft MC = Minecraft.func_71410_x();

    @Test
    public void rightClickOpensThePlanGraphOfTheRunPlan() throws Exception {
        final Network n = ran(network());
        final EntityPlayerMP p = player(n, false, null);
        // The click returns true at once, but the screen only opens on the next client tick.
        assertTrue(use(n, -1, 0, p));
        assertNull(MC.field_71462_r);
        MC.runTick();

        final GuiPlanGraph gui = (GuiPlanGraph) MC.field_71462_r;
        // A copy, so the expected tag can take the flags the GUI adds without changing the tile's
        // plan.
        final NBTTagCompound sent = (NBTTagCompound) tile(n, -1, 0).getLastPlan().func_74737_b();
        sent.func_74757_a("preview", false);
        sent.func_74757_a("formed", true);
        assertEquals(sent, get(gui, "data"));
        // Three item nodes (gravel, sand, flint) and two recipe nodes.
        assertEquals(3, ((List<?>) get(gui, "itemNodes")).size());
        assertEquals(2, ((List<?>) get(gui, "recipeNodes")).size());
        // 3 columns x 2 rows = 222 x 68, the target in the rightmost column; on a 427 x 240 screen: zoom 1.5 (cap)
        assertEquals(222 - 74 + 27, (int) get(get(gui, "targetNode"), "x"));
        assertEquals(1.5, (double) get(gui, "zoom"), 0);
        // Centres the graph scaled to 333 x 102: panX = (427 - 333) / 2 = 47 and panY = 38 + (180
        // - 102) / 2 = 77.
        assertEquals((427 - 222 * 1.5) / 2, (double) get(gui, "panX"), 0);
        assertEquals(38 + (180 - 68 * 1.5) / 2, (double) get(gui, "panY"), 0);
    }

    @Test
    public void showGraphPicksNoPlanPreviewOrTheRunningPlan() throws Exception {
        // A network without patterns has no plan: the click is handled, no screen opens and the
        // noplan chat message is sent.
        final Network empty = new Network(true);
        final EntityPlayerMP p = player(empty, false, null);
        assertTrue(use(empty, -1, 0, p));
        MC.runTick();
        assertNull(MC.field_71462_r);
        assertEquals(new ChatComponentTranslation("aegraph.chat.noplan").func_150260_c(),
            p.chatMessages.get(0).func_150260_c());

        final Network n = ran(network());
        // Planning without submitting leaves a preview, which is shown with the planned amount of
        // 3 and no running flag.
        n.plan(n.source, FLINT, 3);
        NBTTagCompound shown = click(n, p);
        assertTrue(shown.func_74767_n("preview"));
        assertEquals(3, shown.func_74763_f("amount"));
        assertFalse(shown.func_74764_b("running"));

        // the gravel machine gives no sand: the CPU waits for it, 2 sand given by hand run one 2-sand step
        final Network busy = network(FLINT);
        busy.craft(FLINT, 9);
        assertTrue(Network.tickUntil(() -> busy.stored(FLINT) == 6, 400));
        busy.inject(new ItemStack(Blocks.field_150354_m, 2));
        assertTrue(Network.tickUntil(() -> busy.stored(FLINT) == 7, 400));
        // A fresh 3-flint preview exists, yet the running 9-flint job is what gets shown.
        busy.plan(busy.source, FLINT, 3);
        shown = click(busy, p);
        assertFalse(shown.func_74767_n("preview"));
        assertTrue(shown.func_74767_n("running"));
        assertEquals(9, shown.func_74763_f("amount"));
        final NBTTagList recipes = shown.func_150295_c("recipes", 10);
        for (int r = 0; r < 2; r++) {
            final NBTTagCompound rec = recipes.func_150305_b(r);
            // The sand recipe is told apart by its first input amount of 2; after 7 flint it has 3
            // runs with 2 remaining, while the gravel recipe has all 6 runs done.
            final boolean fromSand = rec.func_150295_c("in", 10).func_150305_b(0).func_74763_f("a") == 2;
            assertEquals(fromSand ? 3 : 6, rec.func_74763_f("runs"));
            assertEquals(fromSand ? 2 : 0, rec.func_74763_f("remaining"));
        }
        // leaves no stuck CPU behind for the other tests of the shared game
        for (ICraftingCPU cpu : busy.crafting().getCpus()) {
            ((CraftingCPUCluster) cpu).cancel();
        }
    }

    @Test
    public void sneakClickOpensTheCpuGuiOnlyOnAFormedActiveBlockWithAnEmptyHand() throws Exception {
        final Network n = network();
        // Sneaking with an empty hand on the formed, powered block opens AE2's crafting CPU GUI
        // and sends no chat.
        final EntityPlayerMP p = player(n, true, null);
        assertTrue(use(n, -1, 0, p));
        assertEquals(GuiBridge.GUI_CRAFTING_CPU, Platform.OPEN_GUIS.get(p));
        assertTrue(p.chatMessages.isEmpty());

        final EntityPlayerMP holding = player(n, true, GRAVEL.func_77946_l());
        // A sneak-click with an item in hand is not handled.
        assertFalse(use(n, -1, 0, holding));
        // above the energy cell: powered, no CPU; at y + 2: a CPU without power
        n.world.func_147465_d(n.x + 1, n.y + 1, n.z, AEGraphMod.coprocessor, 0, 3);
        n.world.func_147465_d(n.x - 1, n.y + 2, n.z, AEGraphMod.coprocessor, 0, 3);
        n.world.func_147465_d(n.x, n.y + 2, n.z,
            AEApi.instance().definitions().blocks().craftingStorage1k().maybeBlock().get(), 0, 3);
        final EntityPlayerMP q = player(n, true, null);
        assertTrue(tile(n, 1, 1).isActive() && !tile(n, 1, 1).isFormed());
        assertFalse(use(n, 1, 1, q));
        assertTrue(tile(n, -1, 2).isFormed() && !tile(n, -1, 2).isActive());
        assertFalse(use(n, -1, 2, q));
    }

    @Test
    public void thePlanSurvivesSavingAndLoadingTheTile() throws Exception {
        final Network n = ran(network());
        final NBTTagCompound data = new NBTTagCompound();
        tile(n, -1, 0).func_145841_b(data);
        // createAndLoad builds a new tile from the saved tag, so the plan must come back from the
        // NBT alone.
        final TileEntity loaded = TileEntity.func_145827_c(data);
        final NBTTagCompound plan = ((TileGraphCoprocessor) loaded).getLastPlan();
        assertEquals(tile(n, -1, 0).getLastPlan(), plan);
        assertEquals(9, plan.func_74763_f("amount"));
    }

    /** Flint from gravel (with sand) and from 2 sand; the gravel machine really gives {@code real}. */
    private static Network network(final ItemStack... real) {
        // The pattern promises flint and sand; real, when given, replaces what the machine
        // actually returns.
        final Network.Process gravel = new Network.Process(new ItemStack[]{GRAVEL}, FLINT,
            new ItemStack(Blocks.field_150354_m));
        if (real.length > 0) {
            gravel.real = real;
        }
        final Network n = new Network(true, gravel,
            new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150354_m, 2)}, FLINT));
        n.inject(new ItemStack(Blocks.field_150351_n, 40));
        return n;
    }

    /** The network after its CPU ran 9 flint. */
    private static Network ran(final Network n) throws Exception {
        final ICraftingLink link = n.craft(FLINT, 9);
        assertTrue(Network.tickUntil(link::isDone, 400));
        Network.tick(2);
        return n;
    }

    private static EntityPlayerMP player(final Network n, final boolean sneaking, final ItemStack held) {
        final EntityPlayerMP p = new EntityPlayerMP(n.world, "Steve");
        // Stands the player at the row's start, one block up.
        p.func_70107_b(n.x, n.y + 1, n.z);
        p.func_70095_a(sneaking);
        // Slot 0 is the held item; null means an empty hand.
        p.func_70062_b(0, held);
        // Making p the client player lets the client act for this player.
        MC.field_71439_g = p;
        return p;
    }

    private static TileGraphCoprocessor tile(final Network n, final int dx, final int dy) {
        return (TileGraphCoprocessor) n.world.func_147438_o(n.x + dx, n.y + dy, n.z);
    }

    /** Right-clicks the block at (dx, dy) from the row's start as the world does, with no screen open. */
    private static boolean use(final Network n, final int dx, final int dy, final EntityPlayerMP p) {
        MC.runTick();
        // Clearing the screen keeps one opened by an earlier click from being read as this click's
        // result.
        MC.func_147108_a(null);
        return n.world.func_147439_a(n.x + dx, n.y + dy, n.z)
            .func_149727_a(n.world, n.x + dx, n.y + dy, n.z, p, 1, 0.5f, 1f, 0.5f);
    }

    /** The plan the client shows after a plain right-click and a client tick. */
    private static NBTTagCompound click(final Network n, final EntityPlayerMP p) throws Exception {
        assertTrue(use(n, -1, 0, p));
        MC.runTick();
        return (NBTTagCompound) get(MC.field_71462_r, "data");
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(final Object o, final String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones; setAccessible opens private fields.
        final Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
