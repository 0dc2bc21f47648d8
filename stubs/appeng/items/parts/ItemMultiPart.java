// Stand-in for AE2's appeng.items.parts.ItemMultiPart: the items that place parts on a cable bus.
package appeng.items.parts;

import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;

import java.util.function.Function;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** A part item: creates its kind of part from a stack. */
public class ItemMultiPart extends Item implements IPartItem {

    private final Function<ItemStack, IPart> factory;

    public ItemMultiPart(final Function<ItemStack, IPart> factory) {
        this.factory = factory;
    }

    @Override
    public IPart createPartFromItemStack(final ItemStack is) {
        return factory.apply(is);
    }
}
