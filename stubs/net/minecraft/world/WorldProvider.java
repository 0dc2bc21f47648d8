// Stand-in for Minecraft's net.minecraft.world.WorldProvider: a world's dimension.
package net.minecraft.world;

/** Which dimension a world is. */
public class WorldProvider {

    public int field_76574_g;
}
