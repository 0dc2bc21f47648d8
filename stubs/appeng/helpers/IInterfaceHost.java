// Stand-in for AE2's appeng.helpers.IInterfaceHost: a block or part that is an ME interface.
package appeng.helpers;

import appeng.api.implementations.IUpgradeableHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingProviderHelper;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;

import java.util.EnumSet;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/** An ME interface: offers its patterns, and pushes their inputs to the sides it targets; its duality does the work. */
public interface IInterfaceHost extends ICraftingProvider, IUpgradeableHost, IActionHost, IGridTickable {

    EnumSet<ForgeDirection> getTargets();

    TileEntity getTileEntity();

    DualityInterface getInterfaceDuality();

    /**
     * Forwarding to the duality is a default here; in AE2 the interface tile and part each do it.
     */
    @Override
    default void provideCrafting(final ICraftingProviderHelper helper) {
        getInterfaceDuality().provideCrafting(helper);
    }

    @Override
    default boolean pushPattern(final ICraftingPatternDetails details, final InventoryCrafting table) {
        return getInterfaceDuality().pushPattern(details, table);
    }

    @Override
    default boolean isBusy() {
        return getInterfaceDuality().isBusy();
    }

    @Override
    default TickingRequest getTickingRequest(final IGridNode node) {
        return getInterfaceDuality().getTickingRequest(node);
    }

    @Override
    default TickRateModulation tickingRequest(final IGridNode node, final int ticksSinceLastCall) {
        return getInterfaceDuality().tickingRequest(node, ticksSinceLastCall);
    }
}
