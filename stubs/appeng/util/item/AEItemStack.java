// Stand-in for AE2's appeng.util.item.AEItemStack: AE2's item stack with long sizes.
package appeng.util.item;

import appeng.api.config.FuzzyMode;
import appeng.api.storage.data.IAEItemStack;
import java.util.Objects;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** An item (with damage and NBT tag) and a long size and requestable count; equality ignores the counts. */
public final class AEItemStack implements IAEItemStack {
    private final Item item;
    private final int damage;
    private final NBTTagCompound tag;
    private long stackSize;
    private long countRequestable;

    private AEItemStack(final Item item, final int damage, final NBTTagCompound tag, final long stackSize,
            final long countRequestable) {
        this.item = item;
        this.damage = damage;
        this.tag = tag;
        this.stackSize = stackSize;
        this.countRequestable = countRequestable;
    }

    public static AEItemStack create(final ItemStack is) {
        if (is == null) {
            return null;
        }
        final NBTTagCompound t = is.func_77978_p();
        return new AEItemStack(is.func_77973_b(), is.func_77960_j(),
                t == null ? null : (NBTTagCompound) t.func_74737_b(), is.field_77994_a, 0);
    }

    @Override
    public ItemStack getItemStack() {
        final ItemStack is = new ItemStack(item, (int) Math.min(stackSize, Integer.MAX_VALUE), damage);
        if (tag != null) {
            is.func_77982_d((NBTTagCompound) tag.func_74737_b());
        }
        return is;
    }

    @Override
    public Item getItem() {
        return item;
    }

    @Override
    public int getItemDamage() {
        return damage;
    }

    @Override
    public boolean isSameType(final IAEItemStack otherStack) {
        return equals(otherStack);
    }

    @Override
    public boolean sameOre(final IAEItemStack is) {
        // This stub compares the item only; AE2 compares the ore dictionary entries of the two
        // stacks.
        return is != null && is.getItem() == item;
    }

    @Override
    public long getStackSize() {
        return stackSize;
    }

    @Override
    public IAEItemStack setStackSize(final long stackSize) {
        this.stackSize = stackSize;
        return this;
    }

    @Override
    public long getCountRequestable() {
        return countRequestable;
    }

    @Override
    public IAEItemStack setCountRequestable(final long countRequestable) {
        this.countRequestable = countRequestable;
        return this;
    }

    @Override
    public void incStackSize(final long i) {
        stackSize += i;
    }

    @Override
    public void decStackSize(final long i) {
        stackSize -= i;
    }

    @Override
    public IAEItemStack reset() {
        stackSize = 0;
        countRequestable = 0;
        return this;
    }

    @Override
    public boolean fuzzyComparison(final Object st, final FuzzyMode mode) {
        // This stub ignores the mode and never checks damage, so any stack of the same item
        // matches; AE2 applies the fuzzy damage rules of the mode.
        if (st instanceof IAEItemStack) {
            return ((IAEItemStack) st).getItem() == item;
        }
        return st instanceof ItemStack && ((ItemStack) st).func_77973_b() == item;
    }

    @Override
    public IAEItemStack copy() {
        return new AEItemStack(item, damage, tag, stackSize, countRequestable);
    }

    @Override
    public boolean equals(final Object o) {
        // In this stub only another AEItemStack can be equal; AE2's AEItemStack also matches a
        // plain ItemStack of the same item, damage and tag.
        if (!(o instanceof AEItemStack)) {
            return false;
        }
        final AEItemStack s = (AEItemStack) o;
        return s.item == item && s.damage == damage && Objects.equals(s.tag, tag);
    }

    @Override
    public int hashCode() {
        return (System.identityHashCode(item) * 31 + damage) * 31 + Objects.hashCode(tag);
    }

    @Override
    public String toString() {
        return stackSize + "x" + item + "@" + damage;
    }
}
