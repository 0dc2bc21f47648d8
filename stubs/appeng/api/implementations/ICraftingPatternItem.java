// Stand-in for AE2's appeng.api.implementations.ICraftingPatternItem: an item that encodes a pattern.
package appeng.api.implementations;

import appeng.api.networking.crafting.ICraftingPatternDetails;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** An item whose stacks decode into pattern details. */
public interface ICraftingPatternItem {
    ICraftingPatternDetails getPatternForItem(ItemStack is, World w);
}
