// Stand-in for AE2's appeng.api.networking.security.IActionHost: a grid host that acts on the grid.
package appeng.api.networking.security;

import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;

/** A grid host whose actions go through one node. */
public interface IActionHost extends IGridHost {
    IGridNode getActionableNode();
}
