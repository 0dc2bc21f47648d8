// Stand-in for Minecraft's net.minecraft.inventory.InventoryCrafting: a crafting grid inventory.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

/** A width x height grid of slots. */
public class InventoryCrafting implements IInventory {

    private final ItemStack[] slots;

    /**
     * The container is ignored; the real grid notifies it of every slot change.
     */
    public InventoryCrafting(final Container container, final int width, final int height) {
        slots = new ItemStack[width * height];
    }

    @Override
    public int func_70302_i_() {
        return slots.length;
    }

    @Override
    public ItemStack func_70301_a(final int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    @Override
    public ItemStack func_70298_a(final int slot, final int amount) {
        return Slots.take(slots, slot, amount);
    }

    @Override
    public void func_70299_a(final int slot, final ItemStack stack) {
        slots[slot] = stack;
    }

    @Override
    public boolean func_94041_b(final int slot, final ItemStack stack) {
        return true;
    }
}
