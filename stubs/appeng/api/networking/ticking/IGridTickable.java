// Stand-in for AE2's appeng.api.networking.ticking.IGridTickable: a machine ticked by its grid.
package appeng.api.networking.ticking;

import appeng.api.networking.IGridNode;

/** A machine ticked by the grid's tick manager. */
public interface IGridTickable {
    TickingRequest getTickingRequest(IGridNode node);

    TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall);
}
