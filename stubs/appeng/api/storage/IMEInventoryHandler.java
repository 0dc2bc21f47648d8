// Stand-in for AE2's appeng.api.storage.IMEInventoryHandler: an ME inventory a grid can use.
package appeng.api.storage;

import appeng.api.storage.data.IAEStack;

/** An ME inventory as seen by a grid. */
public interface IMEInventoryHandler<StackType extends IAEStack> extends IMEInventory<StackType> {
}
