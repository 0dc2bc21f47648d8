// Stand-in for AE2's appeng.api.parts.IPartItem: an item that places a part.
package appeng.api.parts;

import net.minecraft.item.ItemStack;

/** An item that creates a part from its stack. */
public interface IPartItem {
    IPart createPartFromItemStack(ItemStack is);
}
