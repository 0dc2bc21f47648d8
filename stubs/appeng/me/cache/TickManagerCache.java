// Stand-in for AE2's appeng.me.cache.TickManagerCache: ticks a grid's IGridTickable machines.
package appeng.me.cache;

import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.ITickManager;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.me.Grid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls each tickable machine of the grid at its current rate, moving the rate within the machine's bounds as
 * its answers ask; a sleeping machine waits for {@link #alertDevice}, which also wakes one for the next tick, or for
 * {@link #wakeDevice}, after which it ticks at its rate again.
 */
public final class TickManagerCache implements ITickManager {

    /** Tick state of one machine. */
    private static final class Entry {
        TickingRequest request;
        int rate;
        long last;
        long due;
        boolean sleeping;
    }

    private final Grid grid;
    private final Map<IGridNode, Entry> entries = new HashMap<>();
    private long now;

    public TickManagerCache(final Grid grid) {
        this.grid = grid;
    }

    @Override
    public boolean alertDevice(final IGridNode node) {
        final Entry e = entries.get(node);
        if (e == null || !e.request.canBeAlerted) {
            return false;
        }
        e.sleeping = false;
        e.due = now + 1;
        return true;
    }

    @Override
    public boolean wakeDevice(final IGridNode node) {
        final Entry e = entries.get(node);
        if (e == null || !e.sleeping) {
            return false;
        }
        e.sleeping = false;
        e.last = now;
        e.due = now + e.rate;
        return true;
    }

    @Override
    public void onUpdateTick() {
        now++;
        final Map<IGridNode, Entry> seen = new HashMap<>();
        for (IGridNode node : grid.getNodes()) {
            if (node.getMachine() instanceof IGridTickable) {
                Entry e = entries.get(node);
                // A machine is first asked for its ticking request on the first grid tick its node
                // is seen; AE2 asks when the node joins the grid.
                if (e == null) {
                    e = new Entry();
                    e.request = ((IGridTickable) node.getMachine()).getTickingRequest(node);
                    e.rate = e.request.minTickRate;
                    e.sleeping = e.request.isSleeping;
                    e.last = now;
                    e.due = now + e.rate;
                }
                seen.put(node, e);
            }
        }
        entries.keySet().retainAll(seen.keySet());
        entries.putAll(seen);
        for (Map.Entry<IGridNode, Entry> me : new ArrayList<>(seen.entrySet())) {
            final Entry e = me.getValue();
            if (e.sleeping || now < e.due || me.getKey().getGrid() != grid) {
                continue;
            }
            final TickRateModulation m =
                ((IGridTickable) me.getKey().getMachine()).tickingRequest(me.getKey(), (int) (now - e.last));
            final TickingRequest r = e.request;
            switch (m) {
                case URGENT -> e.rate = r.minTickRate;
                case FASTER -> e.rate = Math.max(r.minTickRate, e.rate - 2);
                case SLOWER -> e.rate = Math.min(r.maxTickRate, e.rate + 1);
                case IDLE -> e.rate = r.maxTickRate;
                case SLEEP -> e.sleeping = true;
                default -> { }
            }
            e.last = now;
            e.due = now + e.rate;
        }
    }
}
