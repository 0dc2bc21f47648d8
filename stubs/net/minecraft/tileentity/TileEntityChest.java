// Stand-in for Minecraft's net.minecraft.tileentity.TileEntityChest: a chest's 27-slot inventory.
package net.minecraft.tileentity;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.Slots;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/** A chest's tile: 27 slots, saved as the "Items" list. */
public class TileEntityChest extends TileEntity implements IInventory {

    private final ItemStack[] slots = new ItemStack[27];

    @Override
    public int func_70302_i_() {
        return slots.length;
    }

    @Override
    public ItemStack func_70301_a(final int slot) {
        return slots[slot];
    }

    @Override
    public ItemStack func_70298_a(final int slot, final int amount) {
        final ItemStack taken = Slots.take(slots, slot, amount);
        func_70296_d();
        return taken;
    }

    /**
     * The stack is stored as given; Minecraft's chest cuts its size down to the inventory's stack
     * limit.
     */
    @Override
    public void func_70299_a(final int slot, final ItemStack stack) {
        slots[slot] = stack;
        func_70296_d();
    }

    @Override
    public boolean func_94041_b(final int slot, final ItemStack stack) {
        return true;
    }

    /**
     * No "CustomName" string is read or written here, unlike Minecraft's chest, which keeps one.
     */
    @Override
    public void func_145839_a(final NBTTagCompound tag) {
        super.func_145839_a(tag);
        final NBTTagList items = tag.func_150295_c("Items", 10);
        java.util.Arrays.fill(slots, null);
        for (int i = 0; i < items.func_74745_c(); i++) {
            final NBTTagCompound item = items.func_150305_b(i);
            final int slot = item.func_74771_c("Slot") & 255;
            if (slot < slots.length) {
                slots[slot] = ItemStack.func_77949_a(item);
            }
        }
    }

    @Override
    public void func_145841_b(final NBTTagCompound tag) {
        super.func_145841_b(tag);
        final NBTTagList items = new NBTTagList();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                final NBTTagCompound item = new NBTTagCompound();
                item.func_74774_a("Slot", (byte) i);
                items.func_74742_a(slots[i].func_77955_b(item));
            }
        }
        tag.func_74782_a("Items", items);
    }
}
