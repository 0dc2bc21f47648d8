// Stand-in for AE2's appeng.api.config.Upgrades: upgrade card types and the machines that take them.
package appeng.api.config;

import appeng.api.definitions.IItemDefinition;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.item.ItemStack;

/** An upgrade card type; knows which machine items accept it and how many. */
public enum Upgrades {
    ; // no types of its own: they are added at run time through EnumHelper.addEnum

    private final Map<ItemStack, Integer> supported = new HashMap<>();

    Upgrades(final int tier) {
    }

    public void registerItem(final IItemDefinition item, final int maxSupported) {
        final ItemStack stack = item.maybeStack(1).orNull();
        if (stack != null) {
            supported.put(stack, maxSupported);
        }
    }

    public Map<ItemStack, Integer> getSupported() {
        return supported;
    }
}
