// Stand-in for AE2's appeng.api.storage.IMEMonitor: an ME inventory whose contents can be listed.
package appeng.api.storage;

import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IItemList;

/** A monitored ME inventory. */
public interface IMEMonitor<StackType extends IAEStack> extends IMEInventoryHandler<StackType> {
    IItemList<StackType> getStorageList();
}
