// Stand-in for AE2's appeng.api.networking.IGridNode: one machine's place in a grid.
package appeng.api.networking;

/** A node of a grid. */
public interface IGridNode {
    IGrid getGrid();

    boolean isActive();

    IGridHost getMachine();
}
