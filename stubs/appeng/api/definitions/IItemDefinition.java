// Stand-in for AE2's appeng.api.definitions.IItemDefinition: one AE2 item, possibly disabled.
package appeng.api.definitions;

import com.google.common.base.Optional;
import net.minecraft.item.ItemStack;

/** An AE2 item; absent when disabled. */
public interface IItemDefinition {
    Optional<ItemStack> maybeStack(int stackSize);
}
