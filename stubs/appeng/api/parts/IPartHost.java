// Stand-in for AE2's appeng.api.parts.IPartHost: a tile holding parts on its sides.
package appeng.api.parts;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/** A tile that holds parts by side. */
public interface IPartHost {
    IPart getPart(ForgeDirection side);

    TileEntity getTile();

    ForgeDirection addPart(ItemStack is, ForgeDirection side, EntityPlayer owner);
}
