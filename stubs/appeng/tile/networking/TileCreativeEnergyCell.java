// Stand-in for AE2's appeng.tile.networking.TileCreativeEnergyCell: endless power for its grid.
package appeng.tile.networking;

import appeng.tile.grid.AENetworkTile;

/** A creative energy cell: a grid holding one is powered. */
public class TileCreativeEnergyCell extends AENetworkTile {
}
