// Stand-in for AE2's appeng.block.AEBaseItemBlock: the item form of AE2's blocks.
package appeng.block;

import net.minecraft.block.Block;
import net.minecraft.item.ItemBlock;

/** The item of an AE2 block. */
public class AEBaseItemBlock extends ItemBlock {

    public AEBaseItemBlock(final Block block) {
        super(block);
    }
}
