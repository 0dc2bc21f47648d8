// Stand-in for AE2's appeng.api.networking.ticking.TickRateModulation: how a tickable wants its rate changed.
package appeng.api.networking.ticking;

/** Rate change requested after a tick. */
public enum TickRateModulation {
    IDLE, SLOWER, SAME, FASTER, URGENT, SLEEP
}
