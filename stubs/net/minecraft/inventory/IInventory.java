// Stand-in for Minecraft's net.minecraft.inventory.IInventory: an inventory of item slots.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

/** Numbered slots holding item stacks. */
public interface IInventory {

    int func_70302_i_();

    ItemStack func_70301_a(int slot);

    /** Takes up to {@code amount} from the slot and returns what was taken (null if empty). */
    ItemStack func_70298_a(int slot, int amount);

    void func_70299_a(int slot, ItemStack stack);

    boolean func_94041_b(int slot, ItemStack stack);
}
