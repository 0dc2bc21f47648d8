// Stand-in for AE2's appeng.api.networking.IGridCache: a per-grid service ticked with the grid.
package appeng.api.networking;

/** A grid-wide service, updated every grid tick. */
public interface IGridCache {
    void onUpdateTick();
}
