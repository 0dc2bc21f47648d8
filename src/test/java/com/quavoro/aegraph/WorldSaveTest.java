package com.quavoro.aegraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appeng.api.networking.crafting.ICraftingCPU;

import cpw.mods.fml.relauncher.Side;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.launchwrapper.LaunchClassLoader;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraftforge.common.DimensionManager;

import org.junit.Test;

/**
 * Issue 11: the server saves its world when it stops, and a new start (a game of its own loader) loads it before
 * the mods' server start: the same blocks, tiles and stored items, and the job that ran goes on to its end.
 */
public class WorldSaveTest {

    /**
     * A directory apart from Game.DIR, so this world is not the shared game's.
     */
    static final File DIR = new File("target/saved");
    static final ItemStack NETHERRACK = new ItemStack(Blocks.field_150424_aL);
    static final ItemStack BRICK = new ItemStack(Items.field_151130_bT);
    static final ItemStack DUST = new ItemStack(Items.field_151114_aO);

    /** Runs the public static method {@code name} of this class in a new game; what it returns. */
    private static Object inNewGame(final String name, final Object... args) throws Throwable {
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // A new loader per call makes each call a new game: AE2, the mod, Game and Network load
        // again with fresh statics.
        final LaunchClassLoader loader = new LaunchClassLoader(LaunchClassLoader.instance().getURLs());
        try {
            Thread.currentThread().setContextClassLoader(loader);
            // Matched by name only; the first method of that name gets args.
            for (Method m : loader.loadClass(WorldSaveTest.class.getName()).getMethods()) {
                if (m.getName().equals(name)) {
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Test
    public void aWorldSavedAtTheStopIsLoadedByTheNextStartAndItsJobFinishes() throws Throwable {
        // Without world.dat the first start makes a new world instead of loading one from an
        // earlier run.
        new File(DIR, "world/world.dat").delete();
        // Only a String goes between the games, a class both loaders share.
        final String saved = (String) inNewGame("craftAndStop");
        inNewGame("loadAndFinish", saved);
    }

    /** The netherrack job runs on a slow machine; the server stops in its middle. The world as saved. */
    public static String craftAndStop() throws Exception {
        Game.server = DedicatedServer.start(DIR, Side.SERVER);
        final Network.Process slow = new Network.Process(new ItemStack[]{NETHERRACK}, BRICK, DUST);
        // One netherrack per 10 ticks, so with two bricks made the job is half done when the
        // server stops.
        slow.every = 10;
        final Network n = new Network(true, slow);
        // Six netherrack for a job of four, so two stay in storage.
        n.inject(new ItemStack(Blocks.field_150424_aL, 6));
        n.craft(BRICK, 4);
        assertTrue(Network.tickUntil(() -> n.stored(BRICK) == 2, 200));
        ((DedicatedServer) Game.server).stop();
        // Compared with what loadAndFinish reads from the loaded world.
        return world() + stored(n);
    }

    public static void loadAndFinish(final String saved) throws Exception {
        Game.server = DedicatedServer.start(DIR, Side.SERVER);
        // rows starts at 0 in this loader, so this network is the row the first game placed; its
        // process runs every tick, so the rest goes fast.
        final Network n = new Network(new Network.Process(new ItemStack[]{NETHERRACK}, BRICK, DUST));
        final String loaded = world();
        // The world is read before this tick and the stored counts after it.
        Game.tick(1);
        assertEquals(saved, loaded + stored(n));
        // A CPU is still busy: the job came back with the world.
        assertTrue(n.crafting().getCpus().stream().anyMatch(ICraftingCPU::isBusy));
        assertTrue(Network.tickUntil(() -> n.crafting().getCpus().stream().noneMatch(ICraftingCPU::isBusy), 100));
        assertEquals(4, n.stored(BRICK));
        assertEquals(4, n.stored(DUST));
        assertEquals(2, n.stored(NETHERRACK));
    }

    private static String stored(final Network n) {
        return " stored " + n.stored(NETHERRACK) + " " + n.stored(BRICK) + " " + n.stored(DUST);
    }

    private static String world() {
        final NBTTagCompound data = new NBTTagCompound();
        DimensionManager.getWorld(0).writeTo(data);
        return data.toString();
    }
}
