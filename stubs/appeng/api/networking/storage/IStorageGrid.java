// Stand-in for AE2's appeng.api.networking.storage.IStorageGrid: the grid's storage service.
package appeng.api.networking.storage;

import appeng.api.networking.IGridCache;
import appeng.api.storage.IStorageMonitorable;

/** A grid's storage cache. */
public interface IStorageGrid extends IGridCache, IStorageMonitorable {
}
