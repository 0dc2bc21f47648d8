// Stand-in for AE2's appeng.tile.misc.TileInterface: the ME interface block.
package appeng.tile.misc;

import appeng.api.AEApi;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.crafting.ICraftingProviderHelper;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.helpers.DualityInterface;
import appeng.helpers.IInterfaceHost;
import appeng.tile.TileEvent;
import appeng.tile.events.TileEventType;
import appeng.tile.grid.AENetworkTile;

import java.util.Arrays;
import java.util.EnumSet;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/** The interface block: its duality targets all six sides. */
public class TileInterface extends AENetworkTile implements IInterfaceHost, IGridTickable {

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
        return EnumSet.copyOf(Arrays.asList(ForgeDirection.VALID_DIRECTIONS));
    }

    @Override
    public TileEntity getTileEntity() {
        return this;
    }

    @Override
    public void provideCrafting(final ICraftingProviderHelper helper) {
        duality.provideCrafting(helper);
    }

    @Override
    public boolean pushPattern(final ICraftingPatternDetails details, final InventoryCrafting table) {
        return duality.pushPattern(details, table);
    }

    @Override
    public boolean isBusy() {
        return duality.isBusy();
    }

    @Override
    public TickingRequest getTickingRequest(final IGridNode node) {
        return duality.getTickingRequest(node);
    }

    @Override
    public TickRateModulation tickingRequest(final IGridNode node, final int ticksSinceLastCall) {
        return duality.tickingRequest(node, ticksSinceLastCall);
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
