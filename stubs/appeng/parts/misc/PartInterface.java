// Stand-in for AE2's appeng.parts.misc.PartInterface: the ME interface as a part.
package appeng.parts.misc;

import appeng.api.AEApi;
import appeng.api.parts.IPartHost;
import appeng.helpers.DualityInterface;
import appeng.helpers.IInterfaceHost;
import appeng.parts.PartBasicState;

import java.util.EnumSet;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/** The interface part: its duality targets the side the part faces. */
public class PartInterface extends PartBasicState implements IInterfaceHost {

    private DualityInterface duality;

    public PartInterface(final ItemStack is) {
        super(is);
    }

    @Override
    public void setPartHostInfo(final ForgeDirection side, final IPartHost host, final TileEntity tile) {
        super.setPartHostInfo(side, host, tile);
        duality = new DualityInterface(getProxy(), this,
            AEApi.instance().definitions().parts().iface().maybeStack(1).orNull());
    }

    @Override
    public DualityInterface getInterfaceDuality() {
        return duality;
    }

    @Override
    public EnumSet<ForgeDirection> getTargets() {
        return EnumSet.of(getSide());
    }

    @Override
    public TileEntity getTileEntity() {
        return getHost().getTile();
    }

    @Override
    public void readFromNBT(final NBTTagCompound data) {
        // Reads only the duality's data. AE2's interface part first calls the base part's
        // readFromNBT, which this stub skips.
        duality.readFromNBT(data);
    }

    @Override
    public void writeToNBT(final NBTTagCompound data) {
        // Likewise, writes only the duality's data and skips the base part.
        duality.writeToNBT(data);
    }
}
