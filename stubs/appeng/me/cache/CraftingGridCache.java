// Stand-in for AE2's appeng.me.cache.CraftingGridCache: a grid's patterns, CPUs and job handling.
package appeng.me.cache;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingCallback;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingMedium;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingProviderHelper;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEItemStack;
import appeng.crafting.CraftingJob;
import appeng.crafting.CraftingLink;
import appeng.me.Grid;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.tile.crafting.TileCraftingTile;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.world.World;

/**
 * The grid's crafting service: the pattern index built from every crafting provider on the grid, the CPUs
 * (clusters of the grid's crafting tiles), AE2's own calculator on a background thread, and job submission.
 */
public final class CraftingGridCache implements ICraftingGrid {

    private static final ExecutorService CALCULATORS = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r, "AE2 Crafting Calculator");
        t.setDaemon(true);
        return t;
    });

    private final Grid grid;
    private Map<IAEItemStack, ImmutableList<ICraftingPatternDetails>> craftableItems = new HashMap<>();
    private Map<ICraftingPatternDetails, List<ICraftingMedium>> craftingMethods = new HashMap<>();
    private final Map<String, CraftingLink> links = new HashMap<>();

    public CraftingGridCache(final Grid grid) {
        this.grid = grid;
    }

    /** Rebuilds the pattern index from every crafting provider on the grid. */
    public void updatePatterns() {
        final Map<ICraftingPatternDetails, List<ICraftingMedium>> methods = new LinkedHashMap<>();
        final Map<IAEItemStack, List<ICraftingPatternDetails>> byOutput = new LinkedHashMap<>();
        final ICraftingProviderHelper helper = new ICraftingProviderHelper() {
            @Override
            public void addCraftingOption(final ICraftingMedium medium, final ICraftingPatternDetails details) {
                if (methods.computeIfAbsent(details, d -> new ArrayList<>()).size() == 0) {
                    for (IAEItemStack out : details.getCondensedOutputs()) {
                        final List<ICraftingPatternDetails> l =
                            byOutput.computeIfAbsent(out.copy().setStackSize(1), k -> new ArrayList<>());
                        if (!l.contains(details)) {
                            l.add(details);
                        }
                    }
                }
                methods.get(details).add(medium);
            }

            // setEmitable drops its argument in this stub, so no item is ever recorded as one a
            // level emitter can provide; in AE2 the item is recorded and canEmitFor then reports
            // it.
            @Override
            public void setEmitable(final IAEItemStack what) {
                // Level emitters do not exist here.
            }
        };
        for (IGridNode n : grid.getNodes()) {
            if (n.getMachine() instanceof ICraftingProvider) {
                ((ICraftingProvider) n.getMachine()).provideCrafting(helper);
            }
        }
        final Map<IAEItemStack, ImmutableList<ICraftingPatternDetails>> index = new HashMap<>();
        for (Map.Entry<IAEItemStack, List<ICraftingPatternDetails>> e : byOutput.entrySet()) {
            final List<ICraftingPatternDetails> l = new ArrayList<>(e.getValue());
            l.sort((a, b) -> b.getPriority() - a.getPriority());
            index.put(e.getKey(), ImmutableList.copyOf(l));
        }
        craftingMethods = methods;
        craftableItems = index;
    }

    /** The patterns listed for an item, first one first; empty when none. */
    public List<ICraftingPatternDetails> getCraftingFor(final IAEItemStack what) {
        final ImmutableList<ICraftingPatternDetails> l = craftableItems.get(what);
        return l == null ? ImmutableList.of() : l;
    }

    public List<ICraftingMedium> getMediums(final ICraftingPatternDetails details) {
        final List<ICraftingMedium> l = craftingMethods.get(details);
        return l == null ? ImmutableList.of() : l;
    }

    @Override
    public void onUpdateTick() {
        for (CraftingLink link : new ArrayList<>(links.values())) {
            for (ICraftingCPU cpu : getCpus()) {
                if (((CraftingCPUCluster) cpu).pairLink(link)) {
                    links.remove(link.getCraftingID());
                }
            }
        }
        // The energy grid is passed as null here, so the CPUs never pay power for their pushes;
        // AE2 passes the grid's energy cache for that.
        for (ICraftingCPU cpu : getCpus()) {
            ((CraftingCPUCluster) cpu).updateCraftingLogic(grid, null, this);
        }
    }

    @Override
    public ImmutableSet<ICraftingCPU> getCpus() {
        final ImmutableSet.Builder<ICraftingCPU> cpus = ImmutableSet.builder();
        for (IGridNode n : grid.getNodes()) {
            if (n.getMachine() instanceof TileCraftingTile && ((TileCraftingTile) n.getMachine()).isFormed()) {
                cpus.add(((TileCraftingTile) n.getMachine()).getCluster());
            }
        }
        return cpus.build();
    }

    @Override
    public Future<ICraftingJob> beginCraftingJob(final World world, final IGrid grid, final BaseActionSource src,
                                                 final IAEItemStack what, final ICraftingCallback callback) {
        // AE2 throws IllegalArgumentException when the world, grid or requested item is null; this
        // stub submits the job without checking them.
        final CraftingJob job = new CraftingJob(world, grid, src, what, callback);
        return CALCULATORS.submit(job, job);
    }

    @Override
    public ICraftingLink submitJob(final ICraftingJob job, final ICraftingRequester requester,
                                   final ICraftingCPU target, final boolean prioritizePower,
                                   final BaseActionSource src) {
        if (job.isSimulation()) {
            return null;
        }
        CraftingCPUCluster cpu = target instanceof CraftingCPUCluster ? (CraftingCPUCluster) target : null;
        // prioritizePower is ignored and the first active, idle CPU with enough bytes is taken in
        // grid order; AE2 instead gathers every fitting CPU and sorts them, with prioritizePower
        // deciding whether CPUs with more co-processors come first.
        if (target == null) {
            for (ICraftingCPU c : getCpus()) {
                final CraftingCPUCluster cc = (CraftingCPUCluster) c;
                if (cpu == null && cc.isActive() && !cc.isBusy() && cc.getAvailableStorage() >= job.getByteTotal()) {
                    cpu = cc;
                }
            }
        }
        return cpu == null ? null : cpu.submitJob(grid, job, src, requester);
    }

    @Override
    public boolean isRequesting(final IAEItemStack what) {
        for (ICraftingCPU cpu : getCpus()) {
            if (((CraftingCPUCluster) cpu).isWaitingFor(what)) {
                return true;
            }
        }
        return false;
    }

    /** Pairs a loaded link with the CPU running its job, now or once that CPU is on the grid. */
    public void addLink(final CraftingLink link) {
        links.put(link.getCraftingID(), link);
    }
}
