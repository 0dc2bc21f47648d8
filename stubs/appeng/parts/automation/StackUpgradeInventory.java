// Stand-in for AE2's appeng.parts.automation.StackUpgradeInventory: upgrade slots of the machine a stack names.
package appeng.parts.automation;

import appeng.api.config.Upgrades;
import appeng.tile.inventory.IAEAppEngInventory;
import java.util.Map;
import net.minecraft.item.ItemStack;

/** Upgrade slots whose limits are those registered for the given machine stack. */
public class StackUpgradeInventory extends UpgradeInventory {
    private final ItemStack stack;

    public StackUpgradeInventory(final ItemStack stack, final IAEAppEngInventory inventory, final int size) {
        super(inventory, size);
        this.stack = stack;
    }

    @Override
    protected int getMaxInstalled(final Upgrades upgrade) {
        int max = 0;
        for (final Map.Entry<ItemStack, Integer> e : upgrade.getSupported().entrySet()) {
            if (stack != null && e.getKey().func_77969_a(stack)) {
                max = Math.max(max, e.getValue());
            }
        }
        return max;
    }
}
