// Stand-in for AE2's appeng.api.networking.ticking.TickingRequest: a tickable's rate bounds.
package appeng.api.networking.ticking;

/** Tick rate bounds and sleep state of a tickable. */
public class TickingRequest {
    public final int minTickRate;
    public final int maxTickRate;
    public final boolean isSleeping;
    public final boolean canBeAlerted;

    public TickingRequest(final int minTickRate, final int maxTickRate, final boolean isSleeping,
            final boolean canBeAlerted) {
        this.minTickRate = minTickRate;
        this.maxTickRate = maxTickRate;
        this.isSleeping = isSleeping;
        this.canBeAlerted = canBeAlerted;
    }
}
