// Stand-in for the slot handling Minecraft's inventories share (decrStackSize over a slot array).
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

/** Slot array helpers shared by the inventory stand-ins. */
public final class Slots {

    private Slots() {
    }

    /** Splits up to {@code amount} off the slot, emptying it when all is taken. */
    public static ItemStack take(final ItemStack[] slots, final int slot, final int amount) {
        final ItemStack stack = slots[slot];
        if (stack == null) {
            return null;
        }
        if (stack.field_77994_a <= amount) {
            slots[slot] = null;
            return stack;
        }
        final ItemStack part = stack.func_77946_l();
        part.field_77994_a = amount;
        stack.field_77994_a -= amount;
        return part;
    }
}
