// Stand-in for AE2's appeng.block.crafting.BlockCraftingUnit: crafting unit / accelerator block.
package appeng.block.crafting;

import appeng.block.AEBaseTileBlock;
import appeng.tile.crafting.TileCraftingTile;

/** A crafting unit block (metadata 1: co-processing accelerator). */
public class BlockCraftingUnit extends AEBaseTileBlock {

    public BlockCraftingUnit() {
        setTileEntity(TileCraftingTile.class);
    }
}
