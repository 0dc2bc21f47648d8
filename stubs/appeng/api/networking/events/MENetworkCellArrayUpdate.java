// Stand-in for AE2's appeng.api.networking.events.MENetworkCellArrayUpdate: the grid's storage cells changed.
package appeng.api.networking.events;

/** Posted when storage cells on a grid change. */
public class MENetworkCellArrayUpdate extends MENetworkEvent {
}
