// Stand-in for FML's cpw.mods.fml.common.Loader: loads the @Mod classes and runs their lifecycle.
package cpw.mods.fml.common;

import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.relauncher.Side;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.StatCollector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads mods in the given order: creates each {@code @Mod} class, sets its {@code @SidedProxy} fields, reads its
 * en_US.lang, then fires preInit, init and postInit to each in turn; registrations go under the mod being run.
 */
public class Loader {

    private static final Logger LOG = LogManager.getLogger("FML");
    private static final Loader INSTANCE = new Loader();

    private final Map<String, Object> mods = new LinkedHashMap<>();
    private String activeModId;

    public static Loader instance() {
        return INSTANCE;
    }

    public static boolean isModLoaded(final String modid) {
        return INSTANCE.mods.containsKey(modid);
    }

    /** The id of the mod whose event is running, or "minecraft" outside them. */
    public String activeModId() {
        return activeModId == null ? "minecraft" : activeModId;
    }

    public void loadMods(final List<String> modClassNames, final File gameDir, final Side side) {
        LOG.info("Loading {} mods", modClassNames.size());
        // the vanilla blocks and items take their ids before any mod's
        Objects.requireNonNull(Blocks.field_150350_a);
        Objects.requireNonNull(Items.field_151044_h);
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (String name : modClassNames) {
                final Class<?> type = Class.forName(name, true, loader);
                final String modid = type.getAnnotation(Mod.class).modid();
                // This stub never fills @Mod.Instance fields, unlike FML.
                final Object mod = type.getDeclaredConstructor().newInstance();
                for (Field f : type.getDeclaredFields()) {
                    final SidedProxy proxy = f.getAnnotation(SidedProxy.class);
                    if (proxy != null) {
                        final String cls = side == Side.CLIENT ? proxy.clientSide() : proxy.serverSide();
                        f.setAccessible(true);
                        // This stub sets an instance field too; FML fails the load when a
                        // @SidedProxy field is not static.
                        f.set(Modifier.isStatic(f.getModifiers()) ? null : mod,
                            Class.forName(cls, true, loader).getDeclaredConstructor().newInstance());
                    }
                }
                // This stub reads only en_US.lang, straight into StatCollector; FML loads every
                // language file of the mod.
                try (InputStream lang = loader.getResourceAsStream("assets/" + modid + "/lang/en_US.lang")) {
                    if (lang != null) {
                        StatCollector.inject(lang);
                    }
                }
                mods.put(modid, mod);
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Could not load the mods", e);
        }
        fire(modid -> new FMLPreInitializationEvent(new File(gameDir, "config/" + modid + ".cfg")));
        fire(modid -> new FMLInitializationEvent());
        fire(modid -> new FMLPostInitializationEvent());
    }

    /** Fires FMLServerStartingEvent to every mod. */
    public void serverStarting(final MinecraftServer server) {
        fire(modid -> new FMLServerStartingEvent(server));
    }

    private void fire(final Function<String, Object> events) {
        for (Map.Entry<String, Object> mod : mods.entrySet()) {
            final Object e = events.apply(mod.getKey());
            activeModId = mod.getKey();
            try {
                for (Method m : mod.getValue().getClass().getMethods()) {
                    if (m.isAnnotationPresent(Mod.EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(e)) {
                        m.invoke(mod.getValue(), e);
                    }
                }
            } catch (InvocationTargetException ex) {
                throw new IllegalStateException("Mod " + mod.getKey() + " failed in " + e.getClass().getSimpleName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            } finally {
                activeModId = null;
            }
        }
    }
}
