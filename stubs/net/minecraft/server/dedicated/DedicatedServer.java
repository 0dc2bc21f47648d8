// Stand-in for Minecraft's dedicated server and FML's start-up: loads the coremod and the mods, runs console commands, ticks.
package net.minecraft.server.dedicated;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin;
import cpw.mods.fml.relauncher.Side;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import net.minecraft.launchwrapper.LaunchClassLoader;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * A dedicated server with FML's start-up: the coremods named by {@code fml.coreMods.load} register their
 * transformers in the {@link LaunchClassLoader}, the {@code @Mod} classes found on the class path are loaded in
 * dependency order, then console commands are read from standard input while the server ticks 20 times a second.
 * The overworld is saved to the run folder's {@code world/} when the server stops and loaded from it at the next start.
 */
public class DedicatedServer extends MinecraftServer {

    private static final Logger LOG = LogManager.getLogger("Minecraft");

    private final File save;

    private DedicatedServer(final File dir) {
        save = new File(dir, "world/world.dat");
    }

    public static void main(final String[] args) throws Exception {
        final LaunchClassLoader loader = LaunchClassLoader.instance();
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass(DedicatedServer.class.getName()).getMethod("run", File.class).invoke(null, new File("."));
    }

    /** Starts the server and runs console commands until {@code stop} or the end of the input. */
    public static void run(final File dir) throws Exception {
        final DedicatedServer server = start(dir, Side.SERVER);
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null;) {
                    lines.add(line.trim());
                }
            } catch (IOException ignored) {
                // the console is gone: stop as on the end of the input
            }
            lines.add("stop");
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        LOG.info("Server started; the console reads the mods' commands (aegraph ...) and stop");
        long next = System.currentTimeMillis();
        while (server.func_71278_l()) {
            for (String line; (line = lines.poll()) != null;) {
                if (line.equals("stop") || line.equals("/stop")) {
                    LOG.info("Stopping the server");
                    server.func_71263_m();
                } else if (!line.isEmpty()) {
                    server.func_71187_D().func_71556_a(server, line);
                }
            }
            server.tick();
            next += 50;
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        server.stop();
    }

    /** Stops the server and saves the overworld's blocks and tile entities. */
    public void stop() throws IOException {
        func_71263_m();
        final NBTTagCompound data = new NBTTagCompound();
        DimensionManager.getWorld(0).writeTo(data);
        save.getParentFile().mkdirs();
        CompressedStreamTools.func_74799_a(data, new FileOutputStream(save));
        LOG.info("Saved the world to {}", save);
    }

    /**
     * FML's part: coremods, the overworld, the mods' lifecycle events; runs inside the LaunchClassLoader. A world
     * saved by an earlier run is put back before the mods' server start.
     */
    public static DedicatedServer start(final File dir, final Side side) throws Exception {
        final LaunchClassLoader loader = (LaunchClassLoader) DedicatedServer.class.getClassLoader();
        for (String name : System.getProperty("fml.coreMods.load", "").split(",")) {
            if (!name.isBlank()) {
                final IFMLLoadingPlugin plugin =
                    (IFMLLoadingPlugin) loader.loadClass(name.trim()).getDeclaredConstructor().newInstance();
                for (String transformer : plugin.getASMTransformerClass()) {
                    loader.registerTransformer(transformer);
                }
                LOG.info("Loaded coremod {}", name.trim());
            }
        }
        final DedicatedServer server = new DedicatedServer(dir);
        DimensionManager.setWorld(0, new WorldServer(0));
        Loader.instance().loadMods(findMods(), dir, side);
        if (server.save.isFile()) {
            DimensionManager.getWorld(0).readFrom(CompressedStreamTools.func_152457_a(
                Files.readAllBytes(server.save.toPath()), new NBTSizeTracker(Long.MAX_VALUE)));
            LOG.info("Loaded the world from {}", server.save);
        }
        Loader.instance().serverStarting(server);
        return server;
    }

    /** The {@code @Mod} classes in the class path's folders, each after the mods its dependencies name. */
    private static List<String> findMods() throws IOException {
        final List<String[]> found = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            final Path root = Path.of(entry);
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    final ClassNode node = new ClassNode();
                    try (InputStream in = Files.newInputStream(file)) {
                        new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
                    }
                    for (AnnotationNode a : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                        if (a.desc.equals("Lcpw/mods/fml/common/Mod;")) {
                            final int id = a.values.indexOf("modid") + 1;
                            final int deps = a.values.indexOf("dependencies") + 1;
                            found.add(new String[]{node.name.replace('/', '.'), (String) a.values.get(id),
                                deps > 0 ? (String) a.values.get(deps) : ""});
                        }
                    }
                }
            }
        }
        final List<String> ordered = new ArrayList<>();
        while (!found.isEmpty()) {
            for (String[] mod : found) {
                if (found.stream().noneMatch(other -> mod[2].contains(":" + other[1]))) {
                    ordered.add(mod[0]);
                    found.remove(mod);
                    break;
                }
            }
        }
        return ordered;
    }
}
