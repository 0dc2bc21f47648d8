// Stand-in for AE2's appeng.api.parts.IPart: a part mounted on one side of a cable bus.
package appeng.api.parts;

import appeng.api.networking.IGridNode;
import java.util.List;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/** A part on a cable bus side. */
public interface IPart extends IBoxProvider {
    void renderInventory(IPartRenderHelper rh, RenderBlocks renderer);

    void renderStatic(int x, int y, int z, IPartRenderHelper rh, RenderBlocks renderer);

    void writeToNBT(NBTTagCompound data);

    void readFromNBT(NBTTagCompound data);

    IGridNode getGridNode();

    void onNeighborChanged();

    void removeFromWorld();

    void addToWorld();

    void setPartHostInfo(ForgeDirection side, IPartHost host, TileEntity tile);

    void getDrops(List<ItemStack> drops, boolean wrenched);

    int cableConnectionRenderTo();
}
