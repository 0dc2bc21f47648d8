// Stand-in for AE2's appeng.tile.misc.TileInterface: the ME interface block.
package appeng.tile.misc;

import appeng.api.AEApi;
import appeng.helpers.DualityInterface;
import appeng.helpers.IInterfaceHost;
import appeng.tile.TileEvent;
import appeng.tile.events.TileEventType;
import appeng.tile.grid.AENetworkTile;

import java.util.Arrays;
import java.util.EnumSet;

import net.minecraft.inventory.IInventory;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/** The interface block: its duality targets all six sides. */
public class TileInterface extends AENetworkTile implements IInterfaceHost {

    private final DualityInterface duality =
        new DualityInterface(gridProxy, this, AEApi.instance().definitions().blocks().iface().maybeStack(1).orNull());

    public IInventory getInventoryByName(final String name) {
        return duality.getInventoryByName(name);
    }

    @Override
    public DualityInterface getInterfaceDuality() {
        return duality;
    }

    @Override
    public EnumSet<ForgeDirection> getTargets() {
        // This stub always targets all six sides; AE2's interface narrows this to the one side it
        // has been turned to point at.
        return EnumSet.copyOf(Arrays.asList(ForgeDirection.VALID_DIRECTIONS));
    }

    @Override
    public TileEntity getTileEntity() {
        return this;
    }

    @TileEvent(TileEventType.WORLD_NBT_WRITE)
    public void writeToNBT_TileInterface(final NBTTagCompound data) {
        duality.writeToNBT(data);
    }

    @TileEvent(TileEventType.WORLD_NBT_READ)
    public void readFromNBT_TileInterface(final NBTTagCompound data) {
        duality.readFromNBT(data);
    }
}
