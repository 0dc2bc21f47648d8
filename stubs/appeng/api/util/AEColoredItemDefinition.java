// Stand-in for AE2's appeng.api.util.AEColoredItemDefinition: an item that comes in AE2 colours.
package appeng.api.util;

import net.minecraft.item.ItemStack;

/** A coloured AE2 item. */
public interface AEColoredItemDefinition {
    ItemStack stack(AEColor color, int stackSize);
}
