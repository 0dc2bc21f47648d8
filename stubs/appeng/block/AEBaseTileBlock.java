// Stand-in for AE2's appeng.block.AEBaseTileBlock: an AE2 block with a tile entity.
package appeng.block;

import appeng.tile.AEBaseTile;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/** An AE2 block whose tile entity is a new instance of the class it was given. */
public class AEBaseTileBlock extends AEBaseBlock {

    private Class<? extends TileEntity> tileClass;

    protected AEBaseTileBlock() {
    }

    public AEBaseTileBlock(final Class<? extends TileEntity> tileClass) {
        this.tileClass = tileClass;
    }

    protected void setTileEntity(final Class<? extends TileEntity> c) {
        tileClass = c;
    }

    @Override
    public boolean hasTileEntity(final int meta) {
        return tileClass != null;
    }

    @Override
    public TileEntity createTileEntity(final World world, final int meta) {
        try {
            return tileClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + tileClass.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends AEBaseTile> T getTileEntity(final IBlockAccess w, final int x, final int y, final int z) {
        final TileEntity te = w.func_147438_o(x, y, z);
        return tileClass != null && tileClass.isInstance(te) ? (T) te : null;
    }
}
