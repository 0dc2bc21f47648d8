// Stand-in for AE2's appeng.api.networking.ticking.ITickManager: the grid's tick scheduler.
package appeng.api.networking.ticking;

import appeng.api.networking.IGridCache;
import appeng.api.networking.IGridNode;

/** Schedules a grid's tickables. */
public interface ITickManager extends IGridCache {
    boolean alertDevice(IGridNode node);

    /** A sleeping machine resumes its regular ticks (the next one a tick rate from now). */
    boolean wakeDevice(IGridNode node);
}
