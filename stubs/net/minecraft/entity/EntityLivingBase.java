// Stand-in for Minecraft's net.minecraft.entity.EntityLivingBase: a living entity with equipment.
package net.minecraft.entity;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** A living entity; equipment slot 0 is the held item. */
public class EntityLivingBase extends Entity {

    private final ItemStack[] equipment = new ItemStack[5];

    public EntityLivingBase(final World world) {
        super(world);
    }

    /**
     * Minecraft leaves this abstract for each entity; this stub always reads slot 0.
     */
    public ItemStack func_70694_bm() {
        return equipment[0];
    }

    public void func_70062_b(final int slot, final ItemStack stack) {
        equipment[slot] = stack;
    }
}
