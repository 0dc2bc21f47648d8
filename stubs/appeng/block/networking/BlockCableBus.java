// Stand-in for AE2's appeng.block.networking.BlockCableBus: the block holding cables and parts.
package appeng.block.networking;

import appeng.block.AEBaseTileBlock;
import appeng.parts.AEBasePart;
import appeng.tile.networking.TileCableBus;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/** The cable bus block: tells its parts when a neighbour changes; a right-click goes to the part on the face hit. */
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

    @Override
    public boolean onActivated(final World world, final int x, final int y, final int z, final EntityPlayer player,
                               final int side, final float hitX, final float hitY, final float hitZ) {
        final TileEntity te = world.func_147438_o(x, y, z);
        final Object part = te instanceof TileCableBus
            ? ((TileCableBus) te).getPart(ForgeDirection.getOrientation(side)) : null;
        return part instanceof AEBasePart && ((AEBasePart) part).onPartActivate(player, new Vec3());
    }
}
