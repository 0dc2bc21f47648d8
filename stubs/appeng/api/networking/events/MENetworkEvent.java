// Stand-in for AE2's appeng.api.networking.events.MENetworkEvent: an event posted on a grid.
package appeng.api.networking.events;

/** Base of grid events. */
public class MENetworkEvent {
}
