// Stand-in for AE2's appeng.api.implementations.items.IUpgradeModule: an upgrade card item.
package appeng.api.implementations.items;

import appeng.api.config.Upgrades;
import net.minecraft.item.ItemStack;

/** An item that is an upgrade card. */
public interface IUpgradeModule {
    Upgrades getType(ItemStack itemstack);
}
