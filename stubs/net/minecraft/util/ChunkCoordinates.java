// Stand-in for Minecraft's net.minecraft.util.ChunkCoordinates: a block position.
package net.minecraft.util;

/** A block position. */
public class ChunkCoordinates {

    public int field_71574_a;
    public int field_71572_b;
    public int field_71573_c;

    public ChunkCoordinates(final int x, final int y, final int z) {
        field_71574_a = x;
        field_71572_b = y;
        field_71573_c = z;
    }
}
