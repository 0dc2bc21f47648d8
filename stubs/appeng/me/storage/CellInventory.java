// Stand-in for AE2's appeng.me.storage.CellInventory: the items held in a storage cell stack.
package appeng.me.storage;

import appeng.api.config.Actionable;
import appeng.api.storage.data.IAEItemStack;
import appeng.tile.inventory.IAEAppEngInventory;
import appeng.util.item.AEItemStack;
import appeng.util.item.ItemList;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * The contents of one storage cell, kept in the cell stack's NBT ("items": item compounds with a long "amount"),
 * so they travel with the stack. Capacity: 8 items per byte, {@link #BYTES_PER_TYPE} bytes per item kind.
 */
public final class CellInventory {

    /**
     * Each item kind costs a fixed 512 bytes here, unlike AE2, where each cell type sets its own
     * bytes per type.
     */
    private static final int BYTES_PER_TYPE = 512;
    private static final int MAX_TYPES = 63;

    private final ItemStack cell;
    private final long bytes;
    private final IAEAppEngInventory owner;
    private final ItemList items = new ItemList();

    public CellInventory(final ItemStack cell, final long bytes, final IAEAppEngInventory owner) {
        this.cell = cell;
        this.bytes = bytes;
        this.owner = owner;
        if (cell.func_77978_p() != null) {
            final NBTTagList list = cell.func_77978_p().func_150295_c("items", 10);
            for (int i = 0; i < list.func_74745_c(); i++) {
                final NBTTagCompound t = list.func_150305_b(i);
                final IAEItemStack s = AEItemStack.create(ItemStack.func_77949_a(t));
                if (s != null) {
                    items.add(s.setStackSize(t.func_74763_f("amount")));
                }
            }
        }
    }

    public ItemList getItems() {
        return items;
    }

    /** Stores what fits; returns the rest, or null. */
    public IAEItemStack inject(final IAEItemStack input, final Actionable mode) {
        long types = 0;
        long count = 0;
        for (IAEItemStack s : items) {
            if (s.getStackSize() > 0) {
                types++;
                count += s.getStackSize();
            }
        }
        final IAEItemStack have = items.findPrecise(input);
        final boolean isNew = have == null || have.getStackSize() <= 0;
        if (isNew && (types >= MAX_TYPES)) {
            return input;
        }
        final long free = (bytes - (types + (isNew ? 1 : 0)) * BYTES_PER_TYPE) * 8 - count;
        final long take = Math.max(0, Math.min(free, input.getStackSize()));
        if (take > 0 && mode == Actionable.MODULATE) {
            items.add(input.copy().setStackSize(take));
            save();
        }
        return take == input.getStackSize() ? null : input.copy().setStackSize(input.getStackSize() - take);
    }

    /** Takes up to the requested amount; returns what was taken, or null. */
    public IAEItemStack extract(final IAEItemStack request, final Actionable mode) {
        final IAEItemStack have = items.findPrecise(request);
        final long take = have == null ? 0 : Math.min(have.getStackSize(), request.getStackSize());
        if (take <= 0) {
            return null;
        }
        if (mode == Actionable.MODULATE) {
            have.decStackSize(take);
            save();
        }
        return request.copy().setStackSize(take);
    }

    private void save() {
        final NBTTagList list = new NBTTagList();
        for (IAEItemStack s : items) {
            if (s.getStackSize() > 0) {
                final NBTTagCompound t = s.getItemStack().func_77955_b(new NBTTagCompound());
                t.func_74772_a("amount", s.getStackSize());
                list.func_74742_a(t);
            }
        }
        if (cell.func_77978_p() == null) {
            cell.func_77982_d(new NBTTagCompound());
        }
        cell.func_77978_p().func_74782_a("items", list);
        if (owner != null) {
            owner.saveChanges();
        }
    }
}
