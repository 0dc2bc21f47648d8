// Stand-in for AE2's appeng.me.cluster.IAECluster: a multiblock formed by several tiles.
package appeng.me.cluster;

import appeng.api.networking.IGridHost;

import java.util.Iterator;

/** A multiblock: its tiles, and its end when the tiles change. */
public interface IAECluster {

    Iterator<IGridHost> getTiles();

    void destroy();
}
