// Stand-in for AE2's appeng.helpers.IInterfaceHost: a block or part that is an ME interface.
package appeng.helpers;

import appeng.api.implementations.IUpgradeableHost;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionHost;

import java.util.EnumSet;

import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/** An ME interface: offers its patterns, and pushes their inputs to the sides it targets. */
public interface IInterfaceHost extends ICraftingProvider, IUpgradeableHost, IActionHost {

    EnumSet<ForgeDirection> getTargets();

    TileEntity getTileEntity();

    DualityInterface getInterfaceDuality();
}
