// Stand-in for Forge's net.minecraftforge.common.DimensionManager: the loaded worlds by dimension id.
package net.minecraftforge.common;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/** The server's worlds by dimension. */
public class DimensionManager {

    private static final Map<Integer, World> WORLDS = new TreeMap<>();

    /** Sets (or with null removes) the world of a dimension. */
    public static synchronized void setWorld(final int id, final World world) {
        if (world == null) {
            WORLDS.remove(id);
        } else {
            WORLDS.put(id, world);
        }
    }

    public static synchronized WorldServer getWorld(final int id) {
        return (WorldServer) WORLDS.get(id);
    }

    public static synchronized WorldServer[] getWorlds() {
        return WORLDS.values().toArray(new WorldServer[0]);
    }
}
