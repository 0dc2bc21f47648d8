// Stand-in for AE2's appeng.me.Grid: an ME network of linked nodes with its caches.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridCache;
import appeng.api.networking.IGridNode;
import appeng.api.networking.events.MENetworkCellArrayUpdate;
import appeng.api.networking.events.MENetworkCraftingPatternChange;
import appeng.api.networking.events.MENetworkEvent;
import appeng.me.cache.CraftingGridCache;
import appeng.me.cache.GridStorageCache;
import appeng.me.cache.TickManagerCache;
import appeng.tile.networking.TileCreativeEnergyCell;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A grid: the nodes connected by links, formed and re-formed as nodes join and leave, with a storage cache, a
 * crafting cache and a tick manager. Every live grid is ticked by AppEng at the end of each server tick.
 */
public final class Grid implements IGrid {

    /** Every grid with at least one node. */
    public static final Set<Grid> LIVE = new LinkedHashSet<>();

    private final Set<GridNode> nodes = new LinkedHashSet<>();
    private final GridStorageCache storage = new GridStorageCache(this);
    private final CraftingGridCache crafting = new CraftingGridCache(this);
    private final TickManagerCache ticks = new TickManagerCache(this);
    private boolean powered;

    private Grid() {
        LIVE.add(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <C extends IGridCache> C getCache(final Class<? extends IGridCache> iface) {
        for (IGridCache c : new IGridCache[] {storage, crafting, ticks}) {
            if (iface.isInstance(c)) {
                return (C) c;
            }
        }
        return null;
    }

    @Override
    public MENetworkEvent postEvent(final MENetworkEvent ev) {
        if (ev instanceof MENetworkCraftingPatternChange) {
            crafting.updatePatterns();
        } else if (ev instanceof MENetworkCellArrayUpdate) {
            storage.cellUpdate((MENetworkCellArrayUpdate) ev);
        }
        return ev;
    }

    @Override
    public Iterable<IGridNode> getNodes() {
        return Collections.unmodifiableSet(nodes);
    }

    public boolean isPowered() {
        return powered;
    }

    /** One grid tick: storage, crafting, then the tickable machines. */
    public void tick() {
        storage.onUpdateTick();
        crafting.onUpdateTick();
        ticks.onUpdateTick();
    }

    /** Links a new node to its neighbours and merges their grids into one that takes the node. */
    public static void join(final GridNode node, final Collection<GridNode> neighbours) {
        Grid target = null;
        for (GridNode n : neighbours) {
            node.links.add(n);
            n.links.add(node);
            if (target == null || n.grid.nodes.size() > target.nodes.size()) {
                target = n.grid;
            }
        }
        if (target == null) {
            target = new Grid();
        }
        for (GridNode n : neighbours) {
            if (n.grid != target) {
                final Grid old = n.grid;
                for (GridNode moved : old.nodes) {
                    moved.grid = target;
                    target.nodes.add(moved);
                }
                old.nodes.clear();
                LIVE.remove(old);
            }
        }
        node.grid = target;
        target.nodes.add(node);
        target.changed();
    }

    /** Removes a node, splitting its grid where the node held parts of it together. */
    public static void leave(final GridNode node) {
        final Grid grid = node.grid;
        for (GridNode n : node.links) {
            n.links.remove(node);
        }
        node.links.clear();
        node.grid = null;
        if (grid == null) {
            return;
        }
        grid.nodes.remove(node);
        final List<Set<GridNode>> parts = new ArrayList<>();
        final Set<GridNode> seen = new HashSet<>();
        for (GridNode start : grid.nodes) {
            if (seen.add(start)) {
                final Set<GridNode> part = new LinkedHashSet<>();
                final ArrayDeque<GridNode> queue = new ArrayDeque<>();
                queue.add(start);
                while (!queue.isEmpty()) {
                    final GridNode n = queue.poll();
                    part.add(n);
                    for (GridNode l : n.links) {
                        if (seen.add(l)) {
                            queue.add(l);
                        }
                    }
                }
                parts.add(part);
            }
        }
        if (parts.isEmpty()) {
            LIVE.remove(grid);
            return;
        }
        parts.sort((a, b) -> b.size() - a.size());
        for (Set<GridNode> part : parts.subList(1, parts.size())) {
            final Grid split = new Grid();
            for (GridNode n : part) {
                grid.nodes.remove(n);
                n.grid = split;
                split.nodes.add(n);
            }
            split.changed();
        }
        grid.changed();
    }

    private void changed() {
        powered = false;
        for (GridNode n : nodes) {
            powered |= n.getMachine() instanceof TileCreativeEnergyCell;
        }
        storage.cellUpdate(null);
        crafting.updatePatterns();
    }
}
