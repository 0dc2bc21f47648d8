// Stand-in for AE2's appeng.me.GridNode: one machine's node, linked to adjacent nodes.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;

import java.util.LinkedHashSet;
import java.util.Set;

/** A node of a grid: its machine, its links to other nodes and the grid it is on. */
public final class GridNode implements IGridNode {

    private final IGridHost machine;
    final Set<GridNode> links = new LinkedHashSet<>();
    Grid grid;

    public GridNode(final IGridHost machine) {
        this.machine = machine;
    }

    @Override
    public IGrid getGrid() {
        return grid;
    }

    @Override
    public boolean isActive() {
        return grid != null && grid.isPowered();
    }

    @Override
    public IGridHost getMachine() {
        return machine;
    }
}
