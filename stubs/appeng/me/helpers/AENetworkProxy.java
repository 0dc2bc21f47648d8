// Stand-in for AE2's appeng.me.helpers.AENetworkProxy: a tile's or part's handle on its grid node.
package appeng.me.helpers;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.ITickManager;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.me.Grid;
import appeng.me.GridAccessException;
import appeng.me.GridNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Owns the grid node of a machine. {@link #onReady()} creates the node and joins it with the nodes the
 * adjacent grid hosts expose towards it (and, on a cable bus, with the bus's cable or parts);
 * {@link #invalidate()} takes it out again.
 */
public class AENetworkProxy {

    private final IGridHost machine;
    private final TileEntity tile;
    private GridNode node;

    public AENetworkProxy(final IGridHost machine, final TileEntity tile) {
        this.machine = machine;
        this.tile = tile;
    }

    /**
     * This stub links the node only here, to the neighbours that already have a node, unlike AE2,
     * which re-checks connections when neighbours change; a machine placed later links only when
     * it runs its own onReady.
     */
    public void onReady() {
        if (node != null || tile.func_145831_w() == null || tile.func_145831_w().field_72995_K) {
            return;
        }
        node = new GridNode(machine);
        final List<GridNode> near = new ArrayList<>();
        if (tile instanceof IPartHost) {
            final IPartHost host = (IPartHost) tile;
            final IPart cable = host.getPart(ForgeDirection.UNKNOWN);
            if (cable != null && cable != machine) {
                add(near, cable.getGridNode());
            } else if (cable == machine) {
                for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
                    final IPart part = host.getPart(side);
                    add(near, part == null ? null : part.getGridNode());
                }
            }
        }
        for (ForgeDirection d : ForgeDirection.VALID_DIRECTIONS) {
            if (tile instanceof IGridHost && ((IGridHost) tile).getGridNode(d) == node) {
                final TileEntity te = tile.func_145831_w().func_147438_o(tile.field_145851_c + d.offsetX,
                    tile.field_145848_d + d.offsetY, tile.field_145849_e + d.offsetZ);
                if (te instanceof IGridHost) {
                    add(near, ((IGridHost) te).getGridNode(d.getOpposite()));
                }
            }
        }
        Grid.join(node, near);
    }

    private static void add(final List<GridNode> near, final IGridNode n) {
        if (n instanceof GridNode && ((GridNode) n).getGrid() != null && !near.contains(n)) {
            near.add((GridNode) n);
        }
    }

    public void invalidate() {
        if (node != null) {
            Grid.leave(node);
            node = null;
        }
    }

    public IGridNode getNode() {
        return node;
    }

    public boolean isReady() {
        return node != null;
    }

    /**
     * This stub reports active when the grid holds a creative energy cell, unlike AE2, which also
     * counts power and channels.
     */
    public boolean isActive() {
        return node != null && node.isActive();
    }

    public IGrid getGrid() throws GridAccessException {
        if (node == null || node.getGrid() == null) {
            throw new GridAccessException();
        }
        return node.getGrid();
    }

    public ITickManager getTick() throws GridAccessException {
        return getGrid().getCache(ITickManager.class);
    }
}
