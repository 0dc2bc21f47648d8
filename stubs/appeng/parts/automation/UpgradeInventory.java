// Stand-in for AE2's appeng.parts.automation.UpgradeInventory: a machine's upgrade card slots.
package appeng.parts.automation;

import appeng.api.config.Upgrades;
import appeng.api.implementations.items.IUpgradeModule;
import appeng.tile.inventory.IAEAppEngInventory;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

/** Slots that take upgrade cards, up to the number of each type the machine supports. */
public abstract class UpgradeInventory implements IInventory {
    private final IAEAppEngInventory parent;
    private final ItemStack[] slots;

    protected UpgradeInventory(final IAEAppEngInventory parent, final int size) {
        this.parent = parent;
        this.slots = new ItemStack[size];
    }

    /** How many cards of this type the machine takes. */
    protected abstract int getMaxInstalled(Upgrades upgrade);

    public int getInstalledUpgrades(final Upgrades upgrade) {
        int n = 0;
        for (final ItemStack is : slots) {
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
    public int func_70302_i_() {
        return slots.length;
    }

    @Override
    public ItemStack func_70301_a(final int slot) {
        return slots[slot];
    }

    @Override
    public void func_70299_a(final int slot, final ItemStack is) {
        slots[slot] = is;
        if (parent != null) {
            parent.saveChanges();
        }
    }

    @Override
    public ItemStack func_70298_a(final int slot, final int count) {
        final ItemStack is = slots[slot];
        if (is == null) {
            return null;
        }
        if (is.field_77994_a <= count) {
            func_70299_a(slot, null);
            return is;
        }
        final ItemStack part = is.func_77946_l();
        part.field_77994_a = count;
        is.field_77994_a -= count;
        func_70299_a(slot, is);
        return part;
    }

    @Override
    public boolean func_94041_b(final int slot, final ItemStack is) {
        final Upgrades u = is == null ? null : typeOf(is);
        return u != null && getInstalledUpgrades(u) < getMaxInstalled(u);
    }
}
