// Stand-in for Minecraft's net.minecraft.block.BlockChest: the chest block with its inventory tile.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.world.World;

/** The chest: each placed chest has a {@link TileEntityChest}. */
public class BlockChest extends Block {

    public BlockChest() {
        super(Material.field_151576_e);
    }

    @Override
    public boolean hasTileEntity(final int meta) {
        return true;
    }

    @Override
    public TileEntity createTileEntity(final World world, final int meta) {
        return new TileEntityChest();
    }
}
