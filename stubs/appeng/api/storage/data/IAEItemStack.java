// Stand-in for AE2's appeng.api.storage.data.IAEItemStack: an AE stack of an item.
package appeng.api.storage.data;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** An item stack with long size; equal by item, damage and NBT. */
public interface IAEItemStack extends IAEStack<IAEItemStack> {
    ItemStack getItemStack();

    Item getItem();

    int getItemDamage();

    boolean isSameType(IAEItemStack otherStack);

    boolean sameOre(IAEItemStack is);
}
