// Stand-in for AE2's appeng.block.networking.BlockCableBus: the block holding cables and parts.
package appeng.block.networking;

import appeng.block.AEBaseTileBlock;
import appeng.tile.networking.TileCableBus;

import net.minecraft.block.Block;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/** The cable bus block: tells its parts when a neighbour changes. */
public class BlockCableBus extends AEBaseTileBlock {

    public BlockCableBus() {
        super(TileCableBus.class);
    }

    @Override
    public void func_149695_a(final World world, final int x, final int y, final int z, final Block changed) {
        final TileEntity te = world.func_147438_o(x, y, z);
        if (te instanceof TileCableBus) {
            ((TileCableBus) te).onNeighborChanged();
        }
    }
}
