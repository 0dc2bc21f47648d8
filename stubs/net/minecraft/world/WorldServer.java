// Stand-in for Minecraft's net.minecraft.world.WorldServer: a world run by the server.
package net.minecraft.world;

/** A server-side world of a dimension. */
public class WorldServer extends World {

    public WorldServer(final int dimension) {
        super(dimension, false);
    }
}
