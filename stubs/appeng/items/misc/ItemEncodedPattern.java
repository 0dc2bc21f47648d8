// Stand-in for AE2's appeng.items.misc.ItemEncodedPattern: an encoded crafting/processing pattern.
package appeng.items.misc;

import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.helpers.PatternHelper;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

/** A pattern item; a stack with pattern NBT decodes into its details. */
public class ItemEncodedPattern extends Item implements ICraftingPatternItem {

    @Override
    public ICraftingPatternDetails getPatternForItem(final ItemStack is, final World w) {
        final NBTTagCompound data = is.func_77978_p();
        return data == null || !data.func_74764_b("out") ? null : new PatternHelper(is, data);
    }
}
