// Stand-in for AE2's appeng.api.storage.IStorageMonitorable: gives a monitored item inventory.
package appeng.api.storage;

import appeng.api.storage.data.IAEItemStack;

/** Something with a monitored item inventory. */
public interface IStorageMonitorable {
    IMEMonitor<IAEItemStack> getItemInventory();
}
