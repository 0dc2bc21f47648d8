/*
 * Runs a second game in its own `LaunchClassLoader`, with an extra transformer that alters two AE2
 * classes, and runs static test bodies inside it by reflection. One body crafts through a CPU
 * using a pattern with a by-product. It expects the stabilizer's disable message exactly once
 * while the job still completes. The other body expects no Fast Feed upgrade type, a warning line
 * in the card's tooltip, and a card that is neither accepted by the slot nor counted as installed.
 * Both tests share the one second loader.
 */
package com.quavoro.aegraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import appeng.api.networking.crafting.ICraftingLink;

import com.quavoro.aegraph.item.FastFeed;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The error paths against an AE2 whose internals differ, in a second game of its own loader: the CPU stabilizer
 * and the Fast Feed Card turn themselves off with a logged error, and the rest goes on working.
 */
public class OtherAe2Test {

    /** Hides {@code CraftingCPUCluster.TaskProgress} from reflection and renames the {@code Upgrades} values array. */
    public static final class OtherAe2 implements IClassTransformer {
        /**
         * Every class except the two named ones comes back unchanged, so the rest of the second
         * game loads as in the first.
         */
        @Override
        public byte[] transform(final String name, final String transformedName, final byte[] bytes) {
            if (!name.equals("appeng.me.cluster.implementations.CraftingCPUCluster")
                && !name.equals("appeng.api.config.Upgrades")) {
                return bytes;
            }
            final ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            // Runs on both target classes; in `Upgrades` there is no `TaskProgress` entry, so
            // nothing is removed there.
            node.innerClasses.removeIf(c -> c.name.endsWith("$TaskProgress"));
            // Renaming both the field declaration and every instruction that uses it keeps the
            // class consistent with itself. Only a lookup of `$VALUES` by name fails. A class
            // without that field is left as it was.
            for (FieldNode f : node.fields) {
                f.name = f.name.equals("$VALUES") ? "values0" : f.name;
            }
            for (MethodNode m : node.methods) {
                for (AbstractInsnNode insn : m.instructions) {
                    if (insn instanceof FieldInsnNode && ((FieldInsnNode) insn).name.equals("$VALUES")) {
                        ((FieldInsnNode) insn).name = "values0";
                    }
                }
            }
            // Flags 0 recompute neither frames nor max sizes; the edits touch only names and
            // attributes, so the values read from the input stay valid.
            final ClassWriter writer = new ClassWriter(0);
            node.accept(writer);
            return writer.toByteArray();
        }
    }

    /**
     * Created on first use and kept for the rest of the run, so both tests share one second game.
     */
    private static LaunchClassLoader other;

    /** Runs the public static method {@code name} of this class inside the second game. */
    private static void inOtherGame(final String name) throws Throwable {
        // Saved so the caller's thread gets its loader back even when the body throws.
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            if (other == null) {
                // Uses the same class path but its own loader, so every class loads again with
                // separate statics, including `Game.server` and `Game.LOG`.
                other = new LaunchClassLoader(LaunchClassLoader.instance().getURLs());
                // Registered before any class loads through this loader, so AE2 arrives altered
                // from its first load.
                other.registerTransformer(OtherAe2.class.getName());
                Thread.currentThread().setContextClassLoader(other);
                // The context loader is set first, so code that consults it while the server
                // starts sees the second loader.
                other.loadClass(Game.class.getName()).getMethod("start").invoke(null);
            }
            Thread.currentThread().setContextClassLoader(other);
            // Loading this class again through the second loader binds the body's references to
            // `Game`, `Network` and the mod to that game's copies.
            other.loadClass(OtherAe2Test.class.getName()).getMethod(name).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwrapped so JUnit reports the body's own assertion failure.
            throw e.getCause();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Test
    public void theStabilizerIsOffAndTheCpuStillFinishesItsJob() throws Throwable {
        inOtherGame("byproductJob");
    }

    @Test
    public void theFastFeedCardIsDisabledAndItsTooltipSaysSo() throws Throwable {
        inOtherGame("disabledCard");
    }

    public static void byproductJob() throws Exception {
        final ItemStack brick = new ItemStack(Items.field_151130_bT);
        final ItemStack dust = new ItemStack(Items.field_151114_aO);
        // One pattern turns 1 netherrack into 1 brick plus 1 dust; crafting 4 bricks from the 4
        // injected netherrack also stores 4 dust.
        final Network n = new Network(true,
            new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150424_aL)}, brick, dust));
        n.inject(new ItemStack(Blocks.field_150424_aL, 4));
        final ICraftingLink link = n.craft(brick, 4);
        assertTrue(Network.tickUntil(link::isDone, 200));
        assertEquals(4, n.stored(brick));
        assertEquals(4, n.stored(dust));
        assertTrue(Game.logged("CPU stabilizer disabled"));
        // Exactly one line starts with the message, so disabling is logged once over the whole
        // job.
        assertEquals(1, Game.LOG.stream().filter(line -> line.startsWith("CPU stabilizer disabled")).count());
    }

    @SuppressWarnings("unchecked")
    public static void disabledCard() {
        assertNull(FastFeed.type());
        assertTrue(Game.logged("Could not add the Fast Feed upgrade type to AE2"));
        final ItemStack card = new ItemStack(AEGraphMod.fastFeedCard);
        final List<String> lines = new ArrayList<>();
        // The expected last line begins with the red formatting code.
        AEGraphMod.fastFeedCard.func_77624_a(card, null, lines, false);
        assertEquals(List.of("Upgrade for ME Interfaces:", "pending items are pushed out at once.",
            "\u00a7caegraph: upgrade type unavailable, see log"), lines);

        final Network n = new Network(false);
        final IInventory upgrades = n.iface.getInventoryByName("upgrades");
        assertFalse(upgrades.func_94041_b(0, card));
        upgrades.func_70299_a(0, card);
        assertFalse(FastFeed.isInstalled(n.iface.getInterfaceDuality()));
    }
}
