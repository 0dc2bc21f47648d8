// Stand-in for Minecraft's net.minecraft.entity.Entity: something in a world at a position.
package net.minecraft.entity;

import net.minecraft.world.World;

/** An entity: its world, position and sneaking state. */
public class Entity {

    public World field_70170_p;
    public double field_70165_t;
    public double field_70163_u;
    public double field_70161_v;
    private boolean sneaking;

    /**
     * Only the world is stored; the real constructor also assigns an entity id and calls
     * entityInit.
     */
    public Entity(final World world) {
        field_70170_p = world;
    }

    public void func_70107_b(final double x, final double y, final double z) {
        field_70165_t = x;
        field_70163_u = y;
        field_70161_v = z;
    }

    public boolean func_70093_af() {
        return sneaking;
    }

    public void func_70095_a(final boolean sneaking) {
        this.sneaking = sneaking;
    }

    public double func_70092_e(final double x, final double y, final double z) {
        final double dx = field_70165_t - x;
        final double dy = field_70163_u - y;
        final double dz = field_70161_v - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
