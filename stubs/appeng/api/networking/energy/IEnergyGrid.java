// Stand-in for AE2's appeng.api.networking.energy.IEnergyGrid: the grid's energy service.
package appeng.api.networking.energy;

import appeng.api.networking.IGridCache;

/** A grid's energy cache. */
public interface IEnergyGrid extends IGridCache {
}
