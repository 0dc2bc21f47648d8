// Stand-in for AE2's appeng.core.features definitions: one registered AE2 item or block.
package appeng.core.features;

import appeng.api.definitions.ITileDefinition;
import appeng.api.util.AEColor;
import appeng.api.util.AEColoredItemDefinition;

import com.google.common.base.Optional;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** An AE2 item (and its block, if any) at a damage value; coloured items use the colour as damage. */
public final class ItemDefinition implements ITileDefinition, AEColoredItemDefinition {

    private final Item item;
    private final Block block;
    private final int damage;

    public ItemDefinition(final Item item, final Block block, final int damage) {
        this.item = item;
        this.block = block;
        this.damage = damage;
    }

    @Override
    public Optional<ItemStack> maybeStack(final int stackSize) {
        return Optional.of(new ItemStack(item, stackSize, damage));
    }

    @Override
    public Optional<Block> maybeBlock() {
        return Optional.fromNullable(block);
    }

    @Override
    public ItemStack stack(final AEColor color, final int stackSize) {
        return new ItemStack(item, stackSize, color.ordinal());
    }
}
