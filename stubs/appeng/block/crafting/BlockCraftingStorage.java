// Stand-in for AE2's appeng.block.crafting.BlockCraftingStorage: the crafting storage block.
package appeng.block.crafting;

import appeng.tile.crafting.TileCraftingStorageTile;

/** A 1k crafting storage block. */
public class BlockCraftingStorage extends BlockCraftingUnit {

    public BlockCraftingStorage() {
        setTileEntity(TileCraftingStorageTile.class);
    }
}
