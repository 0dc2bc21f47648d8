package com.quavoro.aegraph.ae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appeng.api.networking.crafting.ICraftingLink;

import com.quavoro.aegraph.Game;
import com.quavoro.aegraph.Network;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/** Job 8's error path: against an AE2 whose CPU lacks a member it reads, the stabilizer turns itself off once. */
public class StabilizerReflectionTest {

    /** Hides {@code CraftingCPUCluster.TaskProgress} from reflection, as an AE2 without it would. */
    public static final class HideTaskProgress implements IClassTransformer {
        @Override
        public byte[] transform(final String name, final String transformedName, final byte[] bytes) {
            if (!name.equals("appeng.me.cluster.implementations.CraftingCPUCluster")) {
                return bytes;
            }
            final ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            node.innerClasses.removeIf(c -> c.name.endsWith("$TaskProgress"));
            final ClassWriter writer = new ClassWriter(0);
            node.accept(writer);
            return writer.toByteArray();
        }
    }

    /** A second game in its own loader, so the first game keeps its stabilizer. */
    @Test
    public void theCpuStillFinishesItsJobAndOneErrorIsLogged() throws Throwable {
        final LaunchClassLoader other = new LaunchClassLoader(LaunchClassLoader.instance().getURLs());
        other.registerTransformer(HideTaskProgress.class.getName());
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(other);
        try {
            other.loadClass(Game.class.getName()).getMethod("start").invoke(null);
            other.loadClass(StabilizerReflectionTest.class.getName()).getMethod("byproductJob").invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /** Runs in the second game: netherrack gives nether brick and glowstone dust. */
    public static void byproductJob() throws Exception {
        final ItemStack brick = new ItemStack(Items.field_151130_bT);
        final ItemStack dust = new ItemStack(Items.field_151114_aO);
        final Network n = new Network(true,
            new Network.Process(new ItemStack[]{new ItemStack(Blocks.field_150424_aL)}, brick, dust));
        n.inject(new ItemStack(Blocks.field_150424_aL, 4));
        final ICraftingLink link = n.craft(brick, 4);
        assertTrue(Network.tickUntil(link::isDone, 200));
        assertEquals(4, n.stored(brick));
        assertEquals(4, n.stored(dust));
        assertEquals(1, Game.LOG.stream().filter(line -> line.startsWith("CPU stabilizer disabled")).count());
    }
}
