// Stand-in for AE2's appeng.api.networking.IGrid: one ME network.
package appeng.api.networking;

import appeng.api.networking.events.MENetworkEvent;

/** An ME network: its nodes, caches and events. */
public interface IGrid {
    <C extends IGridCache> C getCache(Class<? extends IGridCache> iface);

    MENetworkEvent postEvent(MENetworkEvent ev);

    Iterable<IGridNode> getNodes();
}
