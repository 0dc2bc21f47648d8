// Stand-in for AE2's appeng.api.storage.IMEInventory: an ME inventory.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEStack;

/** Storage that takes and gives stacks; returns the rest / what was extracted. */
public interface IMEInventory<StackType extends IAEStack> {
    StackType injectItems(StackType input, Actionable type, BaseActionSource src);

    StackType extractItems(StackType request, Actionable mode, BaseActionSource src);
}
