// Stand-in for AE2's AppEngInternalInventory: a machine's plain slot inventory that reports changes.
package appeng.util.inv;

import appeng.tile.inventory.IAEAppEngInventory;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.Slots;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/** Fixed slots that tell their owner of every change, and save/load any inventory's slots in NBT. */
public class AppEngInternalInventory implements IInventory {

    private final IAEAppEngInventory owner;
    private final ItemStack[] slots;

    public AppEngInternalInventory(final IAEAppEngInventory owner, final int size) {
        this.owner = owner;
        this.slots = new ItemStack[size];
    }

    @Override
    public int func_70302_i_() {
        return slots.length;
    }

    @Override
    public ItemStack func_70301_a(final int slot) {
        return slots[slot];
    }

    @Override
    public void func_70299_a(final int slot, final ItemStack is) {
        // Only saveChanges is called here; AE2's inventory also tells its owner which slot
        // changed, with the old and new stacks.
        slots[slot] = is;
        changed();
    }

    @Override
    public ItemStack func_70298_a(final int slot, final int count) {
        final ItemStack taken = Slots.take(slots, slot, count);
        changed();
        return taken;
    }

    private void changed() {
        if (owner != null) {
            owner.saveChanges();
        }
    }

    @Override
    public boolean func_94041_b(final int slot, final ItemStack is) {
        return true;
    }

    /** Writes the slots of an inventory as a list of item compounds with a "Slot" index. */
    public static void write(final IInventory inv, final NBTTagCompound data, final String name) {
        final NBTTagList list = new NBTTagList();
        for (int i = 0; i < inv.func_70302_i_(); i++) {
            if (inv.func_70301_a(i) != null) {
                final NBTTagCompound t = inv.func_70301_a(i).func_77955_b(new NBTTagCompound());
                t.func_74768_a("Slot", i);
                list.func_74742_a(t);
            }
        }
        data.func_74782_a(name, list);
    }

    /** Reads slots written by {@link #write}. */
    public static void read(final IInventory inv, final NBTTagCompound data, final String name) {
        final NBTTagList list = data.func_150295_c(name, 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            final NBTTagCompound t = list.func_150305_b(i);
            inv.func_70299_a(t.func_74762_e("Slot"), ItemStack.func_77949_a(t));
        }
    }
}
