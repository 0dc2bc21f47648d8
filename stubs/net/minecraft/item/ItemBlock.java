// Stand-in for Minecraft's net.minecraft.item.ItemBlock: the item form of a block.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.util.IIcon;

/** The item of a block: named and drawn like the block. */
public class ItemBlock extends Item {

    protected final Block field_150939_a;

    public ItemBlock(final Block block) {
        field_150939_a = block;
    }

    @Override
    public String func_77658_a() {
        return field_150939_a.func_149739_a();
    }

    @Override
    public IIcon func_77617_a(final int damage) {
        return field_150939_a.func_149691_a(1, damage);
    }
}
