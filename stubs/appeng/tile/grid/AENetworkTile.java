// Stand-in for AE2's appeng.tile.grid.AENetworkTile: a tile with a grid node.
package appeng.tile.grid;

import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.util.AECableType;
import appeng.me.helpers.AENetworkProxy;
import appeng.tile.AEBaseTile;

import net.minecraftforge.common.util.ForgeDirection;

/** A tile on a grid: its node joins the grid when the tile is validated and leaves when it is invalidated. */
public class AENetworkTile extends AEBaseTile implements IActionHost {

    protected final AENetworkProxy gridProxy = new AENetworkProxy(this, this);

    @Override
    public void func_145829_t() {
        super.func_145829_t();
        gridProxy.onReady();
    }

    @Override
    public void func_145843_s() {
        super.func_145843_s();
        gridProxy.invalidate();
    }

    public AENetworkProxy getProxy() {
        return gridProxy;
    }

    @Override
    public IGridNode getGridNode(final ForgeDirection dir) {
        return gridProxy.getNode();
    }

    /**
     * GLASS on every side here; AE2's networked tile answers SMART.
     */
    @Override
    public AECableType getCableConnectionType(final ForgeDirection dir) {
        return AECableType.GLASS;
    }

    @Override
    public void securityBreak() {
        field_145850_b.func_147468_f(field_145851_c, field_145848_d, field_145849_e);
    }

    @Override
    public IGridNode getActionableNode() {
        return gridProxy.getNode();
    }
}
