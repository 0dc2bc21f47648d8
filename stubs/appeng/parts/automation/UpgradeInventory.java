// Stand-in for AE2's appeng.parts.automation.UpgradeInventory: a machine's upgrade card slots.
package appeng.parts.automation;

import appeng.api.config.Upgrades;
import appeng.api.implementations.items.IUpgradeModule;
import appeng.tile.inventory.IAEAppEngInventory;
import appeng.util.inv.AppEngInternalInventory;

import net.minecraft.item.ItemStack;

/** Slots that take upgrade cards, up to the number of each type the machine supports. */
public abstract class UpgradeInventory extends AppEngInternalInventory {

    protected UpgradeInventory(final IAEAppEngInventory parent, final int size) {
        super(parent, size);
    }

    /** How many cards of this type the machine takes. */
    protected abstract int getMaxInstalled(Upgrades upgrade);

    public int getInstalledUpgrades(final Upgrades upgrade) {
        int n = 0;
        for (int i = 0; i < func_70302_i_(); i++) {
            final ItemStack is = func_70301_a(i);
            if (is != null && typeOf(is) == upgrade) {
                n++;
            }
        }
        return n;
    }

    private static Upgrades typeOf(final ItemStack is) {
        return is.func_77973_b() instanceof IUpgradeModule ? ((IUpgradeModule) is.func_77973_b()).getType(is) : null;
    }

    @Override
    public boolean func_94041_b(final int slot, final ItemStack is) {
        final Upgrades u = is == null ? null : typeOf(is);
        return u != null && getInstalledUpgrades(u) < getMaxInstalled(u);
    }
}
