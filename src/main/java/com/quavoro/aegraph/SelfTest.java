/*
 * Runs a scripted, tick-driven end-to-end test of AE2 crafting inside a live server. onTick
 * advances a stage counter by at most one step per server tick, and step() is a switch whose cases
 * build blocks, fill pattern slots, request crafts and assert on ME storage. Chests beside the
 * interfaces act as machines through runMachine, which consumes pushed inputs and injects the
 * outputs straight back into network A or network B. State shared across ticks lives in fields:
 * the pending plan future, the submitted job, the stage start tick and the failed flag set by
 * check(). Stages must run in the order the cases jump through, because each asserts exact counts
 * left by earlier ones; a thrown exception or the last stage ends the run through finish().
 */
package com.quavoro.aegraph;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.definitions.ITileDefinition;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CraftingItemList;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.MachineSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IItemList;
import appeng.api.util.AEColor;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.tile.misc.TileInterface;
import appeng.tile.storage.TileDrive;
import appeng.util.item.AEItemStack;

import com.quavoro.aegraph.ae.GraphCpus;
import com.quavoro.aegraph.ae.GraphCraftingJob;
import com.quavoro.aegraph.ae.GridPatterns;
import com.quavoro.aegraph.block.TileGraphCoprocessor;
import com.quavoro.aegraph.item.FastFeed;
import com.quavoro.aegraph.remote.PartRemoteBus;
import com.quavoro.aegraph.remote.RemotePattern;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * End-to-end self-test. Builds ME networks near the spawn of the first
 * world, loads processing patterns served by simulated machines (chests),
 * and crafts through the stock planner and through the graph planner.
 * Enabled with -Daegraph.selftest=true; with
 * -Daegraph.selftest.resume=true it skips building and continues in a
 * world saved by an earlier run.
 *
 * <p>Everything is logged with the prefix AEGRAPH SELFTEST; the final
 * result line is PASS or FAIL, then the server shuts down.</p>
 */
public final class SelfTest {

	/**
	 * Reads the JVM system property, so it is false when the property is absent or is anything
	 * other than true (case ignored), as Boolean.getBoolean does.
	 */
	public static boolean isEnabled() {
		return Boolean.getBoolean("aegraph.selftest");
	}

	/**
	 * One simulated machine recipe. The constructor points real at out, so promised and delivered
	 * outputs are the same unless a recipe overrides real; processingPattern encodes out, while
	 * runMachine delivers real.
	 */
	private static final class Process {
		final ItemStack[] in;
		/** What the pattern promises (the entries AE2 sees). */
		final ItemStack[] out;
		/** What the machine really delivers when it differs from out. */
		ItemStack[] real;
		/**
		 * When set, runMachine matches inputs by item alone, ignoring damage, and the encoded
		 * pattern carries its substitute flag.
		 */
		boolean substitute;
		/**
		 * When set, the pattern is encoded as a crafting pattern, so processingPattern pads its
		 * input list to nine entries.
		 */
		boolean crafting;
		/** Machine production interval in ticks, 0 for instant. */
		int every;

		Process(ItemStack[] in, ItemStack[] out) {
			this.in = in;
			this.out = out;
			this.real = out;
		}
	}

	/**
	 * Processes served by the chest beside network A's first interface; the index of each entry is
	 * also its pattern slot in that interface and the number logged in machineLog.
	 */
	private final List<Process> processes = new ArrayList<>();
	/**
	 * Processes for the chest above, which sits beside network A's second interface.
	 */
	private final List<Process> processes2 = new ArrayList<>();

	/**
	 * Counts END-phase server ticks since this object started receiving events; every wait in the
	 * script is measured against it.
	 */
	private int tick = 0;
	/** Current step of the script; -1 once finished. */
	private int stage = 0;
	/**
	 * Tick at which the current stage began; next() and goTo() reset it, so waited() measures time
	 * spent in one stage only.
	 */
	private int stageStart = 0;
	private World world;
	/**
	 * Origin of the whole layout, taken from the first world's spawn x and z at height 200; every
	 * block position is an offset from it.
	 */
	private int x0, y0, z0;
	private TileInterface iface;
	private MachineSource source;
	/**
	 * Plan being computed by the crafting grid. requestAny fills it and awaitPlan reads it once
	 * done; for graph requests the future is itself a GraphCraftingJob, which request() and stage
	 * 20 rely on.
	 */
	private Future<ICraftingJob> pending;
	private ICraftingJob job;
	private boolean failed = false;
	/**
	 * Stored count snapshotted when a request is made, so a later stage can compute how much was
	 * used or added.
	 */
	private long before;
	/**
	 * CPU handed to submitJob in awaitPlan; null lets the grid pick one. Stage 19 sets it, and
	 * stages 20 and 21 clear it so later jobs are not forced.
	 */
	private ICraftingCPU forcedCpu;

	/**
	 * Defines every simulated recipe. The remote lists it fills are declared further down, but
	 * field initializers run before the constructor body, so they already exist here.
	 */
	public SelfTest() {
		processes.add(new Process(new ItemStack[] { new ItemStack(Blocks.field_150351_n) },
				new ItemStack[] { new ItemStack(Items.field_151145_ak), new ItemStack(Blocks.field_150354_m) }));
		processes.add(new Process(new ItemStack[] { new ItemStack(Blocks.field_150354_m, 2) },
				new ItemStack[] { new ItemStack(Items.field_151145_ak) }));
		processes.add(new Process(new ItemStack[] { new ItemStack(Items.field_151133_ar), new ItemStack(Blocks.field_150347_e) },
				new ItemStack[] { new ItemStack(Items.field_151133_ar), new ItemStack(Blocks.field_150348_b) }));
		processes.add(new Process(new ItemStack[] { new ItemStack(Items.field_151123_aH) }, new ItemStack[] { new ItemStack(Items.field_151064_bs, 2) }));
		processes.add(new Process(new ItemStack[] { new ItemStack(Items.field_151064_bs) },
				new ItemStack[] { new ItemStack(Items.field_151123_aH), new ItemStack(Items.field_151079_bi) }));
		processes.add(new Process(new ItemStack[] { new ItemStack(Blocks.field_150346_d, 4) }, new ItemStack[] { new ItemStack(Items.field_151123_aH) }));
		// Slow machine: runs only on ticks that are multiples of 10 and at most once per tick, so
		// 8 inputs take roughly 80 ticks and the second output reaches storage run by run.
		Process slow = new Process(new ItemStack[] { new ItemStack(Blocks.field_150424_aL) },
				new ItemStack[] { new ItemStack(Items.field_151130_bT), new ItemStack(Items.field_151114_aO) });
		slow.every = 10;
		processes.add(slow);
		// Promises two sticks per log but delivers one, so 2 logs yield only 2 of the 4 sticks two
		// torches need.
		Process shortchanging = new Process(new ItemStack[] { new ItemStack(Blocks.field_150364_r) },
				new ItemStack[] { new ItemStack(Items.field_151044_h, 1, 1), new ItemStack(Items.field_151055_y, 2) });
		shortchanging.real = new ItemStack[] { new ItemStack(Items.field_151044_h, 1, 1), new ItemStack(Items.field_151055_y, 1) };
		processes.add(shortchanging);
		processes.add(new Process(new ItemStack[] { new ItemStack(Items.field_151055_y, 2) }, new ItemStack[] { new ItemStack(Blocks.field_150478_aa) }));

		// The pattern asks for damage-0 planks but allows substitution, while storage only holds
		// damage-2 planks; runMachine accepts them because substitute makes matches() ignore
		// damage.
		Process button = new Process(new ItemStack[] { new ItemStack(Blocks.field_150344_f, 1, 0) },
				new ItemStack[] { new ItemStack(Blocks.field_150471_bO) });
		button.substitute = true;
		button.crafting = true;
		processes2.add(button);
		processes2.add(new Process(new ItemStack[] { new ItemStack(Blocks.field_150325_L) }, new ItemStack[] { new ItemStack(Items.field_151118_aC) }));
		// Network B, first interface: clay into bricks, bricks into a
		// brick block, and a pattern with two outputs.
		remoteProcesses.add(new Process(new ItemStack[] { new ItemStack(Items.field_151119_aD) }, new ItemStack[] { new ItemStack(Items.field_151118_aC) }));
		remoteProcesses.add(new Process(new ItemStack[] { new ItemStack(Items.field_151118_aC, 4) },
				new ItemStack[] { new ItemStack(Blocks.field_150336_V) }));
		remoteProcesses.add(new Process(new ItemStack[] { new ItemStack(Blocks.field_150354_m) },
				new ItemStack[] { new ItemStack(Blocks.field_150359_w), new ItemStack(Items.field_151069_bo, 2) }));
		// Network B, second interface: clay block into clay; not offered
		// through the bus.
		remoteProcesses2.add(new Process(new ItemStack[] { new ItemStack(Blocks.field_150435_aG) },
				new ItemStack[] { new ItemStack(Items.field_151119_aD, 4) }));
	}

	/**
	 * Network B's recipes for its first interface, offered to network A through the bus;
	 * runMachine injects their outputs into network B.
	 */
	private final List<Process> remoteProcesses = new ArrayList<>();
	private final List<Process> remoteProcesses2 = new ArrayList<>();
	/**
	 * Set once network B's patterns are loaded, or straight away on resume; gates running network
	 * B's chests in onTick.
	 */
	private boolean remoteBuilt;
	/**
	 * Latched when any CPU of network B is seen busy while a bus job runs.
	 */
	private boolean remoteJobSeen;
	private MachineSource sourceB;
	/**
	 * Latched in stage 26 when glowstone is in storage while a CPU of network A is still busy.
	 */
	private boolean byproductSeenEarly;
	/**
	 * One-shot hook that awaitPlan runs just before submitting and then clears; stage 29 uses it
	 * so the sticks arrive after the plan was already computed without them.
	 */
	private Runnable beforeSubmit;

	/**
	 * Acts only in the END phase and not at all once stage is -1. Any exception, including the
	 * timeouts stages throw, marks the run failed and shuts the server down through finish().
	 */
	@SubscribeEvent
	public void onTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || stage < 0) {
			return;
		}
		tick++;
		try {
			// The chests stand in for machines: each tick they process
			// whatever the interfaces pushed into them.
			if (stage > 2) {
				// Machines run before step(), so outputs produced this tick are already in storage
				// when the stage reads counts; stage > 2 also guarantees world and the chests
				// exist.
				runMachine((IInventory) world.func_147438_o(x0 + 4, y0, z0), processes, false);
				runMachine((IInventory) world.func_147438_o(x0 + 4, y0 + 1, z0), processes2, false);
			}
			if (remoteBuilt) {
				// A null from the world lookup casts to null, and runMachine returns at once for
				// it.
				runMachine((IInventory) world.func_147438_o(x0, y0, z0 + 2), remoteProcesses, true);
				runMachine((IInventory) world.func_147438_o(x0 + 3, y0, z0 + 5), remoteProcesses2, true);
			}

			step();
		} catch (Throwable t) {
			// Logged with the full stack trace before finish() reports FAIL.
			AEGraphMod.LOG.error("AEGRAPH SELFTEST: exception", t);
			failed = true;
			finish();
		}
	}

	private void log(String msg) {
		AEGraphMod.LOG.info("AEGRAPH SELFTEST: " + msg);
	}

	private void next() {
		stage++;
		stageStart = tick;
	}

	/**
	 * Jumps to any case; used where the script is not linear, such as 4 to 7, 46 to 70, 73 to 47,
	 * 59 to 80 and 83 to 60.
	 */
	private void goTo(int s) {
		stage = s;
		stageStart = tick;
	}

	/**
	 * True once at least the given ticks have passed in this stage; with stageStart 100,
	 * waited(20) first holds at tick 120.
	 */
	private boolean waited(int ticks) {
		return tick - stageStart >= ticks;
	}

	/**
	 * Most cases either return early to wait or act and advance; request stages advance inside
	 * requestAny and plan stages inside awaitPlan, so a case body may run for one tick only.
	 */
	private void step() {
		switch (stage) {
		case 0: {
			// Gives the server 40 ticks from the first event before the world is touched.
			if (tick < 40) {
				return;
			}
			// Dimension 0 is the overworld, the first world the class comment refers to.
			world = DimensionManager.getWorld(0);
			x0 = world.func_72861_E().field_71574_a;
			z0 = world.func_72861_E().field_71573_c;
			y0 = 200;
			// Resume rebuilds only what lives in memory: the two sources, the slow brick setting
			// and remoteBuilt. Blocks, patterns and the jobs left running are expected from the
			// save, which stage 100 checks.
			if (Boolean.getBoolean("aegraph.selftest.resume")) {
				iface = (TileInterface) world.func_147438_o(x0 + 3, y0, z0);
				source = new MachineSource(iface);
				sourceB = new MachineSource((IActionHost) world.func_147438_o(x0 + 1, y0, z0 + 2));
				// A slow machine makes the remote job run long enough to
				// observe and to interrupt.
				remoteProcesses.get(0).every = 20;
				remoteBuilt = true;
				log("resuming in the saved world");
				goTo(100);
				return;
			}
			// Co-processor and a second CPU with no co-processor, so the
			// managed-CPU detection is exercised.
			world.func_147465_d(x0 - 1, y0, z0, AEGraphMod.coprocessor, 0, 3);
			place(0, AEApi.instance().definitions().blocks().craftingStorage1k());
			world.func_147465_d(x0 + 2, y0 + 1, z0, AEApi.instance().definitions().blocks().craftingStorage1k().maybeBlock().get(), 0, 3);

			// Energy cell, drive and interface continue the row at x0+1 to x0+3, which joins all
			// these blocks into one grid by adjacency.
			place(1, AEApi.instance().definitions().blocks().energyCellCreative());
			place(2, AEApi.instance().definitions().blocks().drive());
			place(3, AEApi.instance().definitions().blocks().iface());
			// A chest next to each interface plays the machine; the
			// second interface sits on top of the first.
			world.func_147465_d(x0 + 4, y0, z0, Blocks.field_150486_ae, 0, 3);
			place(3, 1, AEApi.instance().definitions().blocks().iface());
			world.func_147465_d(x0 + 4, y0 + 1, z0, Blocks.field_150486_ae, 0, 3);
			log("network placed at " + x0 + "," + y0 + "," + z0);
			next();
			return;
		}
		case 1: {
			// Wait for node loading and a grid tick before touching the
			// inventories.
			if (!waited(20)) {
				return;
			}
			// After 20 ticks a 64k cell goes into drive slot 0, and pattern slot i of each
			// interface receives the pattern for process i.
			TileDrive drive = (TileDrive) world.func_147438_o(x0 + 2, y0, z0);
			drive.getInternalInventory().func_70299_a(0,
					AEApi.instance().definitions().items().cell64k().maybeStack(1).get());
			iface = (TileInterface) world.func_147438_o(x0 + 3, y0, z0);
			// Every injection and extraction in network A is attributed to this interface as a
			// machine source.
			source = new MachineSource(iface);
			IInventory patterns = iface.getInventoryByName("patterns");
			for (int i = 0; i < processes.size(); i++) {
				patterns.func_70299_a(i, processingPattern(processes.get(i)));
			}
			IInventory patterns2 = ((TileInterface) world.func_147438_o(x0 + 3, y0 + 1, z0)).getInventoryByName("patterns");
			for (int i = 0; i < processes2.size(); i++) {
				patterns2.func_70299_a(i, processingPattern(processes2.get(i)));
			}
			next();
			return;
		}
		case 2: {
			// Polls until the grid has two CPUs and patterns for at least 3 items; after 400 ticks
			// it throws, which fails the run.
			if (waited(400)) {
				throw new IllegalStateException("network/CPU/patterns not ready");
			}
			IGrid grid = grid();
			if (grid == null) {
				return;
			}
			ICraftingGrid cg = grid.getCache(ICraftingGrid.class);
			if (cg.getCpus().size() < 2 || GridPatterns.of(cg).size() < 3) {
				return;
			}
			// Counts CPUs that GraphCpus recognises; only the one built with the co-processor
			// should match.
			int managed = 0;
			for (ICraftingCPU cpu : cg.getCpus()) {
				managed += GraphCpus.isGraphCpu(cpu) ? 1 : 0;
			}
			check(managed == 1, "exactly one of " + cg.getCpus().size() + " CPUs has a co-processor");

			// Starting stock: 40 gravel, 1 bucket, 10 cobblestone, 20 dirt, 8 slow-machine inputs,
			// 2 logs and 3 damage-2 planks; later stages assert exact remainders from these
			// numbers.
			inject(new ItemStack(Blocks.field_150351_n, 40));
			inject(new ItemStack(Items.field_151133_ar, 1));
			inject(new ItemStack(Blocks.field_150347_e, 10));
			inject(new ItemStack(Blocks.field_150346_d, 20));
			inject(new ItemStack(Blocks.field_150424_aL, 8));
			inject(new ItemStack(Blocks.field_150364_r, 2));
			inject(new ItemStack(Blocks.field_150344_f, 3, 2));
			log("network ready: " + cg.getCpus().size() + " cpu, " + GridPatterns.of(cg).size() + " craftable items");
			next();
			return;
		}
		case 3: {
			// The comparison run uses the pristine stock planner.
			if (!waited(10)) {
				return;
			}
			// The stock planner is chosen by turning the graph planner off; requestAny is used
			// because request() would insist on a GraphCraftingJob.
			AEGraphConfig.enabled = false;
			before = stored(new ItemStack(Blocks.field_150351_n));
			requestAny(new ItemStack(Items.field_151145_ak), 9);
			return;
		}
		case 4: {
			// If the stock plan is only a simulation, nothing is submitted, so stages 5 and 6 are
			// skipped and storage still holds no flint or sand for the graph run.
			if (pending.isDone() && pendingIsSimulation()) {
				// AE2's own calculator can't plan it: skip the comparison
				// and go on with the graph planner.
				log("AE2's own calculator can't plan 9 flint on this AE2 version, comparison skipped");
				AEGraphConfig.enabled = true;
				goTo(7);
				return;
			}
			awaitPlan("9 flint, stock AE2", false);
			return;
		}
		case 5: {
			// requireFinish is false: a stock job that times out after 1200 ticks still lets the
			// script move on without failing.
			if (awaitCrafted(new ItemStack(Items.field_151145_ak), 9, "9 flint, stock AE2", false)) {
				AEGraphConfig.enabled = true;
				// The gravel used by the stock planner is only logged, never checked.
				log("stock AE2 used " + (before - stored(new ItemStack(Blocks.field_150351_n))) + " gravel for 9 flint");
				// A stock AE2 job that did not finish is cancelled so the
				// CPUs are free for the graph run.
				ICraftingGrid cg = grid().getCache(ICraftingGrid.class);
				for (ICraftingCPU cpu : cg.getCpus()) {
					if (cpu.isBusy()) {
						log("stock AE2 job did not finish, cancelling it");
						((CraftingCPUCluster) cpu).cancel();
					}
				}
				next();
			}
			return;
		}
		case 6: {
			if (!waited(40)) {
				return;
			}
			// Remove the flint and sand from storage so the graph run
			// starts from zero.
			extract(new ItemStack(Items.field_151145_ak), stored(new ItemStack(Items.field_151145_ak)));
			extract(new ItemStack(Blocks.field_150354_m), stored(new ItemStack(Blocks.field_150354_m)));
			next();
			return;
		}
		case 7: {
			// Install the Fast Feed Card on the first tick of this stage.
			if (stageStart == tick - 1) {
				IInventory upgrades = iface.getInventoryByName("upgrades");
				ItemStack card = new ItemStack(AEGraphMod.fastFeedCard);
				int slot = -1;
				// Takes the first empty slot that accepts the card; if none does, slot stays -1
				// and the check fails without throwing.
				for (int s = 0; s < upgrades.func_70302_i_() && slot < 0; s++) {
					if (upgrades.func_70301_a(s) == null && upgrades.func_94041_b(s, card)) {
						slot = s;
					}
				}
				check(slot >= 0, "ME Interface accepts the Fast Feed Card in its upgrade slots");
				if (slot >= 0) {
					upgrades.func_70299_a(slot, card);
				}
				check(FastFeed.isInstalled(iface.getInterfaceDuality()), "card installed");
			}
			// The request also moves the script to stage 8 on this same tick.
			before = stored(new ItemStack(Blocks.field_150351_n));
			request(new ItemStack(Items.field_151145_ak), 9);
			return;
		}
		case 8: {
			awaitPlan("9 flint, graph", false);
			return;
		}
		case 9: {
			if (awaitCrafted(new ItemStack(Items.field_151145_ak), 9, "9 flint, graph", true)) {
				next();
			}
			return;
		}
		case 10: {
			if (!waited(40)) {
				return;
			}
			// Worked numbers: 6 gravel give 6 flint and 6 sand, and the 6 sand at two per run give
			// 3 more flint, so 9 flint cost 6 gravel with no sand left.
			long used = before - stored(new ItemStack(Blocks.field_150351_n));
			check(used == 6, "graph used " + used + " gravel for 9 flint (expected 6)");
			check(stored(new ItemStack(Items.field_151145_ak)) == 9, "exactly 9 flint delivered");
			check(stored(new ItemStack(Blocks.field_150354_m)) == 0, "no sand left over");
			// The co-processor of the graph CPU keeps the graph of the
			// last plan it ran.
			TileGraphCoprocessor caught = (TileGraphCoprocessor) world.func_147438_o(x0 - 1, y0, z0);
			NBTTagCompound stored = caught.getLastPlan();
			check(stored != null && stored.func_150295_c("recipes", 10).func_74745_c() == 2,
					"graph CPU ran the job and its co-processor stored the plan graph");
			if (stored != null) {
				log("stored graph: " + stored.func_150295_c("items", 10).func_74745_c() + " items, "
						+ stored.func_150295_c("recipes", 10).func_74745_c() + " patterns, stock AE2 would take "
						+ stored.func_74763_f("stockItems") + " items, graph takes " + stored.func_74763_f("takeItems"));
			}
			next();
			return;
		}
		case 11: {
			request(new ItemStack(Blocks.field_150348_b), 4);
			return;
		}
		case 12: {
			awaitPlan("4 stone (bucket catalyst)", false);
			return;
		}
		case 13: {
			if (awaitCrafted(new ItemStack(Blocks.field_150348_b), 4, "4 stone", true)) {
				next();
			}
			return;
		}
		case 14: {
			if (!waited(40)) {
				return;
			}
			// Worked numbers: each run takes the single bucket and one cobblestone and returns the
			// bucket with one stone, so 4 stone leave 6 of the 10 cobblestone and the bucket back
			// in storage.
			check(stored(new ItemStack(Items.field_151133_ar)) == 1, "bucket returned to storage");
			check(stored(new ItemStack(Blocks.field_150347_e)) == 6, "4 cobblestone used");
			next();
			return;
		}
		case 15: {
			// Only the seed slime ball uses dirt, 4 per ball, so the dirt difference counts seeds.
			before = stored(new ItemStack(Blocks.field_150346_d));
			request(new ItemStack(Items.field_151079_bi), 6);
			return;
		}
		case 16: {
			// The loop needs one slime ball as a seed, made from dirt.
			awaitPlan("6 pearls (seeded loop)", false);
			return;
		}
		case 17: {
			if (awaitCrafted(new ItemStack(Items.field_151079_bi), 6, "6 pearls", true)) {
				next();
			}
			return;
		}
		case 18: {
			if (!waited(40)) {
				return;
			}
			// Each slime ball becomes 2 of the intermediate item, and each of those returns a
			// slime ball and a pearl, so one seed keeps the loop going; the surplus balls are
			// logged, not checked.
			check(before - stored(new ItemStack(Blocks.field_150346_d)) == 4, "one seed made from 4 dirt");
			check(stored(new ItemStack(Items.field_151079_bi)) == 6, "6 pearls delivered");
			log("loop surplus returned: " + stored(new ItemStack(Items.field_151123_aH)) + " slime balls");
			next();
			return;
		}
		case 19: {
			// Force the next job onto the CPU without a co-processor.
			for (ICraftingCPU cpu : ((ICraftingGrid) grid().getCache(ICraftingGrid.class)).getCpus()) {
				if (!GraphCpus.isGraphCpu(cpu)) {
					forcedCpu = cpu;
				}
			}
			// Flint from stage 10 is still in storage, so stage 21 waits for this count plus 2.
			before = stored(new ItemStack(Items.field_151145_ak));
			request(new ItemStack(Items.field_151145_ak), 2);
			return;
		}
		case 20: {
			// When AE2's own plan for the job is only a simulation, the
			// plain CPU has to refuse the graph job.
			if (pending.isDone() && pending instanceof GraphCraftingJob
					&& ((GraphCraftingJob) pending).stockJob() != null
					&& ((GraphCraftingJob) pending).stockJob().isSimulation()) {
				job = (GraphCraftingJob) pending;
				ICraftingGrid cg = grid().getCache(ICraftingGrid.class);
				// A null from submitJob and an idle CPU both show the refusal.
				check(cg.submitJob(job, null, forcedCpu, false, source) == null && !forcedCpu.isBusy(),
						"2 flint: the plain CPU refuses a job AE2's own plan can't make");
				forcedCpu = null;
				goTo(22);
				return;
			}
			awaitPlan("2 flint on the plain CPU", false);
			return;
		}
		case 21: {
			// Cleared every tick; awaitPlan has already used it to submit.
			forcedCpu = null;
			if (awaitCrafted(new ItemStack(Items.field_151145_ak), before + 2, "2 flint on the plain CPU", true)) {
				next();
			}
			return;
		}
		case 22: {
			// Not enough gravel for 600 flint: the plan must come back as
			// a simulation.
			request(new ItemStack(Items.field_151145_ak), 600);
			return;
		}
		case 23: {
			// With a simulation expected, awaitPlan checks the flag and submits nothing.
			awaitPlan("600 flint (missing gravel)", true);
			return;
		}
		case 24: {
			// Byproduct early-out: the slow machine emits glowstone per
			// nether brick, so dust appears long before the last brick.
			byproductSeenEarly = false;
			request(new ItemStack(Items.field_151130_bT), 8);
			return;
		}
		case 25: {
			awaitPlan("8 nether bricks (slow machine)", false);
			return;
		}
		case 26: {
			// Sampled every tick while waiting; a single sighting of dust with a busy CPU sets the
			// flag for stage 27.
			if (stored(new ItemStack(Items.field_151114_aO)) > 0 && anyCpuBusy()) {
				byproductSeenEarly = true;
			}
			if (awaitCrafted(new ItemStack(Items.field_151130_bT), 8, "8 nether bricks", true)) {
				next();
			}
			return;
		}
		case 27: {
			if (!waited(40)) {
				return;
			}
			check(byproductSeenEarly, "byproduct reached ME storage while the job was still running");
			check(stored(new ItemStack(Items.field_151114_aO)) == 8, "all 8 glowstone dust in storage");
			next();
			return;
		}
		case 28: {
			// Short-changing machine: the log machine delivers one stick
			// instead of the two its pattern promises, so the torch step
			// stalls. The stall timeout is shortened to keep the test
			// fast.
			AEGraphConfig.stallSeconds = 3;
			// Worked numbers: 2 torches need 4 sticks, so the plan runs the log pattern twice, but
			// each run delivers 1 stick instead of 2 and leaves the CPU 2 sticks short.
			request(new ItemStack(Blocks.field_150478_aa), 2);
			return;
		}
		case 29: {
			// The missing sticks are put into storage just before the job
			// is submitted.
			beforeSubmit = () -> inject(new ItemStack(Items.field_151055_y, 5));
			awaitPlan("2 torches (short-changing machine)", false);
			return;
		}
		case 30: {
			if (awaitCrafted(new ItemStack(Blocks.field_150478_aa), 2, "2 torches", true)) {
				next();
			}
			return;
		}
		case 31: {
			if (!waited(40)) {
				return;
			}
			// The stall timeout goes back to 60 seconds for the remaining stages.
			AEGraphConfig.stallSeconds = 60;
			check(stored(new ItemStack(Blocks.field_150478_aa)) == 2, "2 torches delivered after the stall");
			// Worked numbers: 2 delivered plus 5 injected make 7 sticks, the 2 torches take 4,
			// leaving 3; charcoal arrives once per log, 2 in all.
			check(stored(new ItemStack(Items.field_151055_y)) == 3, "the 2 missing sticks were taken from storage");
			check(stored(new ItemStack(Items.field_151044_h, 1, 1)) == 2, "charcoal byproduct in storage");
			check(!anyCpuBusy(), "no CPU left busy waiting for sticks that never come");
			next();
			return;
		}
		case 32: {
			// Substitution: a button from birch planks (the pattern's
			// input is oak planks).
			request(new ItemStack(Blocks.field_150471_bO), 2);
			return;
		}
		case 33: {
			awaitPlan("2 buttons (substitution)", false);
			return;
		}
		case 34: {
			if (stageStart == tick - 1) {
				// Checked on the first tick after submission, while job still holds this plan.
				check(job instanceof GraphCraftingJob && ((GraphCraftingJob) job).usesGraph(),
						"graph plan used, no fallback to AE2");
			}
			if (awaitCrafted(new ItemStack(Blocks.field_150471_bO), 2, "2 buttons", true)) {
				next();
			}
			return;
		}
		case 35: {
			if (!waited(40)) {
				return;
			}
			// 3 damage-2 planks were injected, the 2 buttons take one each, leaving 1; stored()
			// matches damage exactly.
			check(stored(new ItemStack(Blocks.field_150344_f, 1, 2)) == 1, "2 birch planks used");
			next();
			return;
		}
		case 36: {
			// A second ME network with a crafting CPU, and a Remote
			// Crafting Bus between the two.
			buildRemote();
			next();
			return;
		}
		case 37: {
			if (!waited(20)) {
				return;
			}
			setupRemote();
			next();
			return;
		}
		case 38: {
			// Network B counts as ready once it has a CPU, patterns for at least 3 items, and
			// network A sees the brick block pattern from the bus.
			if (waited(400)) {
				throw new IllegalStateException("network B / remote bus not ready: " + describeBus());
			}
			IGrid a = grid();
			IGrid b = gridB();
			if (a == null || b == null) {
				return;
			}
			ICraftingGrid ca = a.getCache(ICraftingGrid.class);
			ICraftingGrid cb = b.getCache(ICraftingGrid.class);
			if (cb.getCpus().isEmpty() || GridPatterns.of(cb).size() < 3) {
				return;
			}
			if (!GridPatterns.of(ca).containsKey(ae(new ItemStack(Blocks.field_150336_V)))) {
				// Published asynchronously after the bus connects.
				return;
			}
			log("remote bus: " + describeBus());

			// Distinct IGrid objects show the bus did not merge the two networks into one grid.
			check(a != b, "network A and network B are separate grids");
			// Network A has its own brick pattern and the one from the
			// bus.
			List<ICraftingPatternDetails> bricks = GridPatterns.of(ca).get(ae(new ItemStack(Items.field_151118_aC)));
			// Network A's bricks come from two patterns: the wool pattern of its second interface
			// and one RemotePattern from the bus.
			check(bricks != null && bricks.size() == 2 && remoteCount(bricks) == 1,
					"network A makes bricks with its own pattern or through the bus");
			// Through the bus network A sees network B's brick block as
			// one step without inputs.
			List<ICraftingPatternDetails> blocks = GridPatterns.of(ca).get(ae(new ItemStack(Blocks.field_150336_V)));
			check(blocks.size() == 1 && blocks.get(0) instanceof RemotePattern
							&& blocks.get(0).getCondensedInputs().length == 0,
					"network A sees network B's brick block as one step without inputs (it never plans B's chain)");
			check(!GridPatterns.of(ca).containsKey(ae(new ItemStack(Items.field_151119_aD))),
					"crafts of network B's other interface are not offered to network A");
			check(!GridPatterns.of(cb).containsKey(ae(new ItemStack(Items.field_151145_ak))),
					"network B does not see network A's patterns");

			// Both outputs of the sand pattern are offered, with the
			// pattern's own amounts.
			List<ICraftingPatternDetails> glass = GridPatterns.of(ca).get(ae(new ItemStack(Blocks.field_150359_w)));
			List<ICraftingPatternDetails> bottles = GridPatterns.of(ca).get(ae(new ItemStack(Items.field_151069_bo)));
			check(glass != null && remoteCount(glass) == 1 && bottles != null && remoteCount(bottles) == 1
							&& ((RemotePattern) bottles.get(0)).output().getStackSize() == 2,
					"both outputs of a two-output pattern are offered to network A (2 bottles per run)");

			// Network B's stock: 2 clay blocks and 1 sand, enough for one clay-block chain and one
			// sand run.
			injectB(new ItemStack(Blocks.field_150435_aG, 2));
			injectB(new ItemStack(Blocks.field_150354_m, 1));
			// Network A gets wool for its own brick pattern.
			inject(new ItemStack(Blocks.field_150325_L, 4));
			next();
			return;
		}
		case 39: {
			if (!waited(5)) {
				return;
			}
			// Clay blocks went into network B only, so network A must still count 0.
			check(stored(new ItemStack(Blocks.field_150435_aG)) == 0, "network A does not see network B's storage");
			// Not in stock in network A, so the calculator must plan.
			request(new ItemStack(Items.field_151118_aC), 2);
			return;
		}
		case 40: {
			awaitPlan("2 bricks (bus not exclusive)", false);
			return;
		}
		case 41: {
			if (awaitCrafted(new ItemStack(Items.field_151118_aC), 2, "2 bricks (bus not exclusive)", true)) {
				next();
			}
			return;
		}
		case 42: {
			if (!waited(20)) {
				return;
			}
			// Network A used its own pattern and two of its wool;
			// network B stayed idle.
			check(stored(new ItemStack(Blocks.field_150325_L)) == 2, "not exclusive: network A used its own pattern first");
			// Network B still holds both clay blocks and its CPU is idle.
			check(storedB(new ItemStack(Blocks.field_150435_aG)) == 2 && !anyCpuBusyB(), "network B was not asked");
			// Bricks are removed so later brick counts in network A start from zero.
			extract(new ItemStack(Items.field_151118_aC), stored(new ItemStack(Items.field_151118_aC)));
			next();
			return;
		}
		case 43: {
			remoteJobSeen = false;
			request(new ItemStack(Blocks.field_150336_V), 1);
			return;
		}
		case 44: {
			awaitPlan("1 brick block through the bus", false);
			return;
		}
		case 45: {
			if (stageStart == tick - 1) {
				// Runs once, on the first tick after submission.
				checkOnlyRemoteStep(new ItemStack(Blocks.field_150336_V));
			}
			if (anyCpuBusyB()) {
				remoteJobSeen = true;
			}
			if (awaitCrafted(new ItemStack(Blocks.field_150336_V), 1, "1 brick block (network B)", true)) {
				next();
			}
			return;
		}
		case 46: {
			if (!waited(40)) {
				return;
			}
			// Worked numbers: 1 of the 2 clay blocks becomes 4 clay, then 4 bricks, then 1 brick
			// block, leaving 1 clay block and no clay or bricks in network B.
			check(remoteJobSeen, "network B ran the job on its own CPU");
			check(!anyCpuBusyB(), "network B's CPU is free again");
			// One clay block -> 4 clay -> 4 bricks -> brick block, all
			// planned in network B.
			check(storedB(new ItemStack(Blocks.field_150435_aG)) == 1 && storedB(new ItemStack(Items.field_151119_aD)) == 0
					&& storedB(new ItemStack(Items.field_151118_aC)) == 0,
					"network B calculated the chain itself: 1 clay block -> 4 clay -> 4 bricks -> brick block");
			check(storedB(new ItemStack(Blocks.field_150336_V)) == 0, "the result went to network A");
			// Next: the second output of the sand pattern.
			goTo(70);
			return;
		}
		case 47: {
			// Reached from stage 73; exclusive mode should hide network A's own brick pattern,
			// which stage 48 checks 5 ticks later.
			bus().setExclusive(true);
			next();
			return;
		}
		case 48: {
			if (!waited(5)) {
				return;
			}
			List<ICraftingPatternDetails> bricks = GridPatterns.of(grid().getCache(ICraftingGrid.class))
					.get(ae(new ItemStack(Items.field_151118_aC)));
			check(bricks.size() == 1 && bricks.get(0) instanceof RemotePattern,
					"exclusive: network A's own brick pattern is hidden from its calculators");
			// First with AE2's own calculator.
			AEGraphConfig.enabled = false;
			remoteJobSeen = false;
			// Worked numbers: network B's last clay block gives 4 clay, 3 bricks take 3, leaving
			// the 1 clay stage 51 expects, while network A's 2 wool stay untouched.
			requestAny(new ItemStack(Items.field_151118_aC), 3);
			return;
		}
		case 49: {
			awaitPlan("3 bricks (exclusive, AE2 calculator)", false);
			return;
		}
		case 50: {
			if (anyCpuBusyB()) {
				remoteJobSeen = true;
			}
			if (awaitCrafted(new ItemStack(Items.field_151118_aC), 3, "3 bricks (exclusive, AE2 calculator)", true)) {
				next();
			}
			return;
		}
		case 51: {
			if (!waited(40)) {
				return;
			}
			AEGraphConfig.enabled = true;
			check(remoteJobSeen && stored(new ItemStack(Blocks.field_150325_L)) == 2,
					"exclusive with AE2's calculator: made by network B, wool untouched");
			check(storedB(new ItemStack(Blocks.field_150435_aG)) == 0 && storedB(new ItemStack(Items.field_151119_aD)) == 1,
					"network B used its own clay for 3 bricks");
			extract(new ItemStack(Items.field_151118_aC), stored(new ItemStack(Items.field_151118_aC)));
			next();
			return;
		}
		case 52: {
			// The same with the graph planner.
			request(new ItemStack(Items.field_151118_aC), 1);
			return;
		}
		case 53: {
			awaitPlan("1 brick (exclusive, graph)", false);
			return;
		}
		case 54: {
			if (awaitCrafted(new ItemStack(Items.field_151118_aC), 1, "1 brick (exclusive, graph)", true)) {
				next();
			}
			return;
		}
		case 55: {
			if (!waited(40)) {
				return;
			}
			check(stored(new ItemStack(Blocks.field_150325_L)) == 2 && storedB(new ItemStack(Items.field_151119_aD)) == 0,
					"exclusive with the graph planner: made by network B, wool untouched");
			extract(new ItemStack(Items.field_151118_aC), stored(new ItemStack(Items.field_151118_aC)));
			next();
			return;
		}
		case 56: {
			// Failure: network B has no clay, and the bus is exclusive,
			// so there is nowhere left to ask.
			request(new ItemStack(Items.field_151118_aC), 2);
			return;
		}
		case 57: {
			awaitPlan("2 bricks (network B has no clay)", false);
			return;
		}
		case 58: {
			if (!waited(60)) {
				return;
			}
			NBTTagCompound state = bus().describe();
			log("remote bus: " + state);
			// The bus state carries a problem key and, in problemArg, text that must contain the
			// missing clay block's display name.
			check("aegraph.remote.problem.lacking".equals(state.func_74779_i("problem"))
							&& state.func_74779_i("problemArg").contains(new ItemStack(Blocks.field_150435_aG).func_82833_r()),
					"the bus reports what neither network has: " + state.func_74779_i("problemArg"));
			// Exactly one request is expected in the bus queue.
			check(state.func_150295_c("queued", 10).func_74745_c() == 1, "the request waits in the bus");
			check(anyCpuBusy(), "network A's CPU waits for the bricks");
			// Cancelling in network A must also clear the bus.
			for (ICraftingCPU cpu : ((ICraftingGrid) grid().getCache(ICraftingGrid.class)).getCpus()) {
				if (cpu.isBusy()) {
					((CraftingCPUCluster) cpu).cancel();
				}
			}
			next();
			return;
		}
		case 59: {
			// Allows 160 ticks for the cancellation to reach the bus.
			if (!waited(160)) {
				return;
			}
			NBTTagCompound state = bus().describe();
			check(state.func_150295_c("queued", 10).func_74745_c() == 0
							&& state.func_150295_c("running", 10).func_74745_c() == 0,
					"cancelled in network A: the bus dropped the request");
			check(!anyCpuBusy() && !anyCpuBusyB(), "no CPU left busy in either network");
			goTo(80);
			return;
		}
		case 60: {
			// Network B gets clay and a slow brick machine; the server is
			// stopped while the job runs.
			injectB(new ItemStack(Blocks.field_150435_aG, 2));
			// Brick runs now take 20 ticks each; resume sets the same value because it lives only
			// in memory.
			remoteProcesses.get(0).every = 20;
			request(new ItemStack(Items.field_151118_aC), 6);
			return;
		}
		case 61: {
			awaitPlan("6 bricks (slow machine in network B)", false);
			return;
		}
		case 62: {
			if (waited(1200)) {
				throw new IllegalStateException("remote job did not start: " + describeBus());
			}
			// Worked numbers: 2 clay blocks give 8 clay and bricks come one per 20 ticks, so 2
			// bricks in network A while network B is busy means the job is partway.
			if (stored(new ItemStack(Items.field_151118_aC)) >= 2 && anyCpuBusyB()) {
				// Stop with part of the bricks delivered; a resumed run
				// continues from stage 100.
				log("stopping the server in the middle of the remote job ("
						+ stored(new ItemStack(Items.field_151118_aC)) + " of 6 bricks delivered): " + describeBus());
				// The run with resume set picks up from this point at stage 100.
				finish();
			}
			return;
		}
		case 70: {
			// The second output of network B's sand pattern.
			request(new ItemStack(Items.field_151069_bo), 2);
			return;
		}
		case 71: {
			awaitPlan("2 bottles (second output of network B's pattern)", false);
			return;
		}
		case 72: {
			if (awaitCrafted(new ItemStack(Items.field_151069_bo), 2, "2 bottles (network B)", true)) {
				next();
			}
			return;
		}
		case 73: {
			if (!waited(40)) {
				return;
			}
			// The sand run yields 1 glass and 2 bottles; only the requested bottles travel to
			// network A.
			check(stored(new ItemStack(Items.field_151069_bo)) == 2 && storedB(new ItemStack(Blocks.field_150354_m)) == 0,
					"network B made the bottles from its sand and sent them to network A");
			check(storedB(new ItemStack(Blocks.field_150359_w)) == 1 && stored(new ItemStack(Blocks.field_150359_w)) == 0,
					"the other output of that pattern (glass) stayed in network B");
			// Continues with stage 47, which makes the bus exclusive.
			goTo(47);
			return;
		}
		case 80: {
			// Network A's clay block goes through the bus to network B
			// and comes back as 4 bricks.
			inject(new ItemStack(Blocks.field_150435_aG, 1));
			request(new ItemStack(Items.field_151118_aC), 4);
			return;
		}
		case 81: {
			awaitPlan("4 bricks (the clay is in network A)", false);
			return;
		}
		case 82: {
			if (awaitCrafted(new ItemStack(Items.field_151118_aC), 4, "4 bricks from network A's clay", true)) {
				next();
			}
			return;
		}
		case 83: {
			if (!waited(40)) {
				return;
			}
			NBTTagCompound state = bus().describe();
			log("remote bus: " + state);
			check(stored(new ItemStack(Items.field_151118_aC)) == 4 && stored(new ItemStack(Blocks.field_150435_aG)) == 0,
					"network A's clay went to network B and came back as 4 bricks");
			check(storedB(new ItemStack(Blocks.field_150435_aG)) == 0 && storedB(new ItemStack(Items.field_151119_aD)) == 0
							&& storedB(new ItemStack(Items.field_151118_aC)) == 0,
					"network B used exactly what it got");
			// No problem key and empty queued, running and deliver lists mean the bus holds no
			// work.
			check(!state.func_74764_b("problem") && state.func_150295_c("queued", 10).func_74745_c() == 0
							&& state.func_150295_c("running", 10).func_74745_c() == 0
							&& state.func_150295_c("deliver", 10).func_74745_c() == 0,
					"the bus has nothing left");
			check(!anyCpuBusy() && !anyCpuBusyB(), "both CPUs free");
			extract(new ItemStack(Items.field_151118_aC), stored(new ItemStack(Items.field_151118_aC)));
			goTo(60);
			return;
		}
		case 100: {
			// Resumed after a restart in the middle of the remote job
			// (stage 62): both CPUs must still be on it.
			if (waited(600)) {
				throw new IllegalStateException("after reload: networks not ready: " + describeBus());
			}
			// Waits until both grids and the bus exist and the bus reports the ok state before
			// checking the CPUs.
			if (grid() == null || gridB() == null || bus() == null
					|| !"aegraph.remote.state.ok".equals(bus().describe().func_74779_i("state"))) {
				return;
			}
			log("after reload: " + describeBus());
			check(anyCpuBusy(), "after reload: network A's CPU still waits for the bricks");
			check(anyCpuBusyB(), "after reload: network B's CPU still crafts them");
			next();
			return;
		}
		case 101: {
			if (awaitCrafted(new ItemStack(Items.field_151118_aC), 6, "6 bricks after the reload", true)) {
				next();
			}
			return;
		}
		case 102: {
			if (!waited(60)) {
				return;
			}
			NBTTagCompound state = bus().describe();
			check(stored(new ItemStack(Items.field_151118_aC)) == 6,
					"after reload: all 6 bricks reached network A");
			check(!anyCpuBusy() && !anyCpuBusyB(), "after reload: both CPUs free");
			// Two clay blocks give 8 clay; 6 bricks leave 2.
			check(storedB(new ItemStack(Items.field_151119_aD)) == 2
							&& storedB(new ItemStack(Items.field_151118_aC)) == 0,
					"after reload: network B made exactly 6 bricks");
			check(state.func_150295_c("queued", 10).func_74745_c() == 0
							&& state.func_150295_c("running", 10).func_74745_c() == 0
							&& state.func_150295_c("deliver", 10).func_74745_c() == 0,
					"after reload: the bus has nothing left");
			// Last stage of a resumed run; the first run ends at stage 62 instead.
			finish();
			return;
		}
		}
	}

	/**
	 * Positions matter: onTick runs the chests at (x0, z0+2) and (x0+3, z0+5), while bus() and
	 * gridB() look at (x0+1, z0+1) and (x0+1, z0+2).
	 */
	private void buildRemote() {
		ITileDefinition cell = AEApi.instance().definitions().blocks().energyCellCreative();
		world.func_147465_d(x0 + 1, y0, z0 + 2, AEApi.instance().definitions().blocks().iface().maybeBlock().get(), 0, 3);
		world.func_147465_d(x0 + 1, y0, z0 + 3, cell.maybeBlock().get(), 0, 3);
		world.func_147465_d(x0 + 2, y0, z0 + 3, AEApi.instance().definitions().blocks().drive().maybeBlock().get(), 0, 3);
		world.func_147465_d(x0 + 3, y0, z0 + 3, AEApi.instance().definitions().blocks().craftingStorage1k().maybeBlock().get(),
				0, 3);
		// Second interface and the two machine chests of network B.
		world.func_147465_d(x0 + 3, y0, z0 + 4, AEApi.instance().definitions().blocks().iface().maybeBlock().get(), 0, 3);
		world.func_147465_d(x0, y0, z0 + 2, Blocks.field_150486_ae, 0, 3);
		world.func_147465_d(x0 + 3, y0, z0 + 5, Blocks.field_150486_ae, 0, 3);
		// The bus sits on a cable of network A and faces network B's
		// interface.
		world.func_147465_d(x0 + 1, y0, z0 + 1, AEApi.instance().definitions().blocks().multiPart().maybeBlock().get(), 0, 3);
		IPartHost host = (IPartHost) world.func_147438_o(x0 + 1, y0, z0 + 1);
		// Cable first, in the host's centre, then the bus on its SOUTH side; addPart returns the
		// side it used, so anything else means the bus is not where bus() looks.
		host.addPart(AEApi.instance().definitions().parts().cableGlass().stack(AEColor.Transparent, 1),
				ForgeDirection.UNKNOWN, null);
		check(host.addPart(new ItemStack(AEGraphMod.remoteBus), ForgeDirection.SOUTH, null) == ForgeDirection.SOUTH,
				"Remote Crafting Bus placed on a cable");
		log("network B placed at " + (x0 + 1) + "," + y0 + "," + (z0 + 2));
	}

	/** Fills network B's drive and pattern slots; skipped on resume. */
	private void setupRemote() {
		TileDrive drive = (TileDrive) world.func_147438_o(x0 + 2, y0, z0 + 3);
		drive.getInternalInventory().func_70299_a(0,
				AEApi.instance().definitions().items().cell64k().maybeStack(1).get());
		TileInterface iface1 = (TileInterface) world.func_147438_o(x0 + 1, y0, z0 + 2);
		TileInterface iface2 = (TileInterface) world.func_147438_o(x0 + 3, y0, z0 + 4);
		// Injections into network B are attributed to its first interface.
		sourceB = new MachineSource(iface1);
		for (int i = 0; i < remoteProcesses.size(); i++) {
			iface1.getInventoryByName("patterns").func_70299_a(i, processingPattern(remoteProcesses.get(i)));
		}
		for (int i = 0; i < remoteProcesses2.size(); i++) {
			iface2.getInventoryByName("patterns").func_70299_a(i, processingPattern(remoteProcesses2.get(i)));
		}
		// Set last so onTick starts network B's machines only after the patterns are in place.
		remoteBuilt = true;
	}

	/**
	 * Returns null while the host or the part is missing, so describeBus and stage 100 can poll
	 * without failing.
	 */
	private PartRemoteBus bus() {
		TileEntity te = world.func_147438_o(x0 + 1, y0, z0 + 1);
		if (!(te instanceof IPartHost)) {
			return null;
		}
		IPart part = ((IPartHost) te).getPart(ForgeDirection.SOUTH);
		return part instanceof PartRemoteBus ? (PartRemoteBus) part : null;
	}

	private String describeBus() {
		PartRemoteBus b = bus();
		return b == null ? "no bus" : b.describe().toString();
	}

	/**
	 * Reaches network B through its first interface; null while that tile or its node is missing.
	 */
	private IGrid gridB() {
		TileEntity te = world.func_147438_o(x0 + 1, y0, z0 + 2);
		if (!(te instanceof IGridHost)) {
			return null;
		}
		IGridNode node = ((IGridHost) te).getGridNode(ForgeDirection.UNKNOWN);
		return node == null ? null : node.getGrid();
	}

	/**
	 * Throws if network B refuses any part, which fails the run.
	 */
	private void injectB(ItemStack s) {
		IStorageGrid sg = gridB().getCache(IStorageGrid.class);
		IAEItemStack left = sg.getItemInventory().injectItems(AEItemStack.create(s), Actionable.MODULATE, sourceB);
		if (left != null) {
			throw new IllegalStateException("network B refused " + left);
		}
	}

	/**
	 * Exact match on item and damage; 0 when network B holds none.
	 */
	private long storedB(ItemStack what) {
		IStorageGrid sg = gridB().getCache(IStorageGrid.class);
		IAEItemStack stored = sg.getItemInventory().getStorageList().findPrecise(AEItemStack.create(what));
		return stored == null ? 0 : stored.getStackSize();
	}

	private boolean anyCpuBusyB() {
		for (ICraftingCPU cpu : ((ICraftingGrid) gridB().getCache(ICraftingGrid.class)).getCpus()) {
			if (cpu.isBusy()) {
				return true;
			}
		}
		return false;
	}

	private static IAEItemStack ae(ItemStack s) {
		return AEItemStack.create(s);
	}

	/**
	 * Counts the entries that come from the bus rather than from local patterns.
	 */
	private static int remoteCount(List<ICraftingPatternDetails> list) {
		int n = 0;
		for (ICraftingPatternDetails pattern : list) {
			n += pattern instanceof RemotePattern ? 1 : 0;
		}
		return n;
	}

	/**
	 * Passes only if every plan entry is the target with nothing taken from storage; an empty plan
	 * also passes.
	 */
	private void checkOnlyRemoteStep(ItemStack target) {
		IItemList<IAEItemStack> plan = AEApi.instance().storage().createItemList();
		job.populatePlan(plan);
		boolean onlyTarget = true;
		for (IAEItemStack s : plan) {
			onlyTarget &= s.getStackSize() <= 0 && s.isSameType(AEItemStack.create(target));
		}
		check(onlyTarget, "network A's plan has no ingredients of network B's chain: " + plan);
	}

	private boolean anyCpuBusy() {
		for (ICraftingCPU cpu : ((ICraftingGrid) grid().getCache(ICraftingGrid.class)).getCpus()) {
			if (cpu.isBusy()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects entries such as t12:p0 or t40:B1 (ticks since stage start, network, process index);
	 * awaitCrafted logs and clears it.
	 */
	private final StringBuilder machineLog = new StringBuilder();

	/** Runs every process that currently has its inputs in the chest. */
	private void runMachine(IInventory chest, List<Process> processes, boolean bySource) {
		if (chest == null) {
			return;
		}
		// Flags local to this call, so a slow process fires at most once even though the outer
		// loop repeats.
		boolean[] ranSlow = new boolean[processes.size()];
		boolean worked = true;
		while (worked) {
			worked = false;
			// Repeats until no process can run any more; a slow process
			// runs at most once per tick.
			for (int i = processes.size() - 1; i >= 0; i--) {
				Process p = processes.get(i);
				// With every 10, tick 30 runs the process once, while tick 31 skips it.
				if (p.every > 0 && (ranSlow[i] || tick % p.every != 0)) {
					continue;
				}
				if (has(chest, p.in, p.substitute)) {
					for (ItemStack in : p.in) {
						take(chest, in, p.substitute);
					}
					// real, not out, is delivered, so the short-changing recipe gives 1 stick per
					// log.
					for (ItemStack out : p.real) {
						// Machines of network B deliver into network B.
						if (bySource) {
							injectB(out.func_77946_l());
						} else {
							inject(out.func_77946_l());
						}
					}
					machineLog.append(" t").append(tick - stageStart).append(bySource ? ":B" : ":p").append(i);
					ranSlow[i] = p.every > 0;
					worked = true;
				}
			}
		}
	}

	/**
	 * With anyDamage only the item is compared; otherwise the stack's own equality check, which
	 * includes damage, decides.
	 */
	private static boolean matches(ItemStack in, ItemStack wanted, boolean anyDamage) {
		return in != null && (anyDamage ? in.func_77973_b() == wanted.func_77973_b() : in.func_77969_a(wanted));
	}

	/**
	 * Sums matching counts over all slots for each ingredient separately, so 1 and 1 in two slots
	 * satisfy a need of 2.
	 */
	private static boolean has(IInventory chest, ItemStack[] items, boolean anyDamage) {
		for (ItemStack item : items) {
			int found = 0;
			for (int i = 0; i < chest.func_70302_i_(); i++) {
				ItemStack in = chest.func_70301_a(i);
				if (matches(in, item, anyDamage)) {
					found += in.field_77994_a;
				}
			}
			if (found < item.field_77994_a) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes from slots in order until the count is met; it relies on has() having passed, since
	 * a shortfall just leaves left above zero.
	 */
	private static void take(IInventory chest, ItemStack item, boolean anyDamage) {
		int left = item.field_77994_a;
		for (int i = 0; i < chest.func_70302_i_() && left > 0; i++) {
			ItemStack in = chest.func_70301_a(i);
			if (matches(in, item, anyDamage)) {
				int m = Math.min(left, in.field_77994_a);
				chest.func_70298_a(i, m);
				left -= m;
			}
		}
	}

	/**
	 * Same as requestAny, plus a check that the graph planner produced the future.
	 */
	private void request(ItemStack what, long amount) {
		requestAny(what, amount);
		check(pending instanceof GraphCraftingJob, "request goes through the graph planner");
	}

	/**
	 * Starts asynchronous planning on network A with the interface as source; advancing here makes
	 * the following stage the one that waits for the plan.
	 */
	private void requestAny(ItemStack what, long amount) {
		IGrid grid = grid();
		ICraftingGrid cg = grid.getCache(ICraftingGrid.class);
		IAEItemStack stack = AEItemStack.create(what).setStackSize(amount);
		pending = cg.beginCraftingJob(world, grid, source, stack, null);
		next();
	}

	/**
	 * get() blocks, so call only after isDone(); any failure becomes an IllegalStateException that
	 * onTick turns into FAIL.
	 */
	private boolean pendingIsSimulation() {
		try {
			return pending.get().isSimulation();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Once the plan is done it logs each entry as take and craft amounts, checks the simulation
	 * flag and, unless a simulation is expected, submits; the stage advances whatever the checks
	 * say.
	 */
	private void awaitPlan(String what, boolean expectSimulation) {
		if (waited(600)) {
			throw new IllegalStateException("timeout: plan for " + what);
		}
		if (!pending.isDone()) {
			return;
		}
		try {
			job = pending.get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		IItemList<IAEItemStack> plan = AEApi.instance().storage().createItemList();
		job.populatePlan(plan);
		StringBuilder sb = new StringBuilder();
		for (IAEItemStack s : plan) {
			sb.append("\n    ").append(s.getItemStack().func_82833_r()).append(": take ").append(s.getStackSize())
					.append(", craft ").append(s.getCountRequestable());
		}
		log("plan for " + what + " (simulation=" + job.isSimulation() + ", bytes=" + job.getByteTotal() + ")"
							+ (job instanceof GraphCraftingJob ? ": " + GraphCraftingJob.lastPlanSummary : "") + sb);
		check(job.isSimulation() == expectSimulation, what + ": simulation flag " + job.isSimulation());
		if (!expectSimulation) {
			if (beforeSubmit != null) {
				beforeSubmit.run();
				beforeSubmit = null;
			}
			ICraftingGrid cg = grid().getCache(ICraftingGrid.class);
			// A null return means no CPU accepted the job.
			check(cg.submitJob(job, null, forcedCpu, false, source) != null, what + ": job submitted to a CPU");
			if (forcedCpu != null) {
				check(forcedCpu.isBusy(), what + ": the chosen CPU took the job");
			}
		}
		next();
	}

	/**
	 * Done when storage holds at least the amount and no CPU of network A is busy; after 1200
	 * ticks it returns true anyway, failing the run only when requireFinish is set.
	 */
	private boolean awaitCrafted(ItemStack what, long amount, String name, boolean requireFinish) {
		long stored = stored(what);
		ICraftingGrid cg = grid().getCache(ICraftingGrid.class);
		boolean busy = false;
		for (ICraftingCPU cpu : cg.getCpus()) {
			busy |= cpu.isBusy();
		}
		if (stored >= amount && !busy) {
			log(name + " crafted: " + stored + " in storage after " + (tick - stageStart) + " ticks");
			log(name + " machine timeline (ticks since submit):" + machineLog);
			machineLog.setLength(0);
			return true;
		}
		// While waiting, dump the CPU state every 200 ticks.
		if ((tick - stageStart) % 200 == 199) {
			dumpCpu(cg, name);
		}
		if (waited(1200)) {
			if (requireFinish) {
				check(false, name + ": only " + stored + " crafted, cpu busy=" + busy);
			} else {
				log(name + ": not finished, " + stored + " crafted, cpu busy=" + busy);
			}
			return true;
		}
		return false;
	}

	/**
	 * Logs every CPU's items for each list kind except ALL; the cast assumes each CPU is a
	 * CraftingCPUCluster.
	 */
	private void dumpCpu(ICraftingGrid cg, String name) {
		for (ICraftingCPU cpu : cg.getCpus()) {
			StringBuilder sb = new StringBuilder("cpu state (" + name + "):");
			for (CraftingItemList kind : CraftingItemList.values()) {
				if (kind == CraftingItemList.ALL) {
					continue;
				}
				IItemList<IAEItemStack> list = AEApi.instance().storage().createItemList();
				((CraftingCPUCluster) cpu).getListOfItem(list, kind);
				sb.append("\n    ").append(kind).append(':');
				for (IAEItemStack s : list) {
					sb.append(' ').append(s.getStackSize()).append('x').append(s.getItemStack().func_82833_r());
				}
			}
			log(sb.toString());
		}
	}

	/**
	 * Records a failure without stopping, so the script carries on and finish() reports FAIL.
	 */
	private void check(boolean ok, String what) {
		log((ok ? "ok   " : "FAIL ") + what);
		if (!ok) {
			failed = true;
		}
	}

	/**
	 * stage -1 makes onTick ignore all later ticks before the server is told to stop.
	 */
	private void finish() {
		stage = -1;
		log(failed ? "FAIL" : "PASS");
		MinecraftServer.func_71276_C().func_71263_m();
	}

	private void place(int dx, ITileDefinition def) {
		place(dx, 0, def);
	}

	/**
	 * Blocks go along the x row at height y0 + dy with metadata 0.
	 */
	private void place(int dx, int dy, ITileDefinition def) {
		world.func_147465_d(x0 + dx, y0 + dy, z0, def.maybeBlock().get(), 0, 3);
	}

	/**
	 * Reaches network A through its first interface; null while that tile or its node is missing.
	 */
	private IGrid grid() {
		TileEntity te = world.func_147438_o(x0 + 3, y0, z0);
		if (!(te instanceof IGridHost)) {
			return null;
		}
		IGridNode node = ((IGridHost) te).getGridNode(ForgeDirection.UNKNOWN);
		return node == null ? null : node.getGrid();
	}

	private void inject(ItemStack s) {
		IStorageGrid sg = grid().getCache(IStorageGrid.class);
		IAEItemStack left = sg.getItemInventory().injectItems(AEItemStack.create(s), Actionable.MODULATE, source);
		if (left != null) {
			// Anything refused would leave the scenario silently wrong.
			throw new IllegalStateException("network refused " + left);
		}
	}

	/**
	 * Zero or negative amounts return early, so an empty storage count is harmless; the extracted
	 * stack is not checked.
	 */
	private void extract(ItemStack what, long amount) {
		if (amount <= 0) {
			return;
		}
		IStorageGrid sg = grid().getCache(IStorageGrid.class);
		sg.getItemInventory().extractItems(AEItemStack.create(what).setStackSize(amount), Actionable.MODULATE, source);
	}

	/**
	 * Exact match on item and damage, so damage-1 and damage-0 stacks count apart; 0 when absent.
	 */
	private long stored(ItemStack what) {
		IStorageGrid sg = grid().getCache(IStorageGrid.class);
		IAEItemStack s = sg.getItemInventory().getStorageList().findPrecise(AEItemStack.create(what));
		return s == null ? 0 : s.getStackSize();
	}

	/**
	 * Builds an encoded pattern whose tag holds the in and out lists, each stack written as a
	 * compound, plus the crafting and substitute flags.
	 */
	private static ItemStack processingPattern(Process process) {
		NBTTagList in = new NBTTagList();
		for (ItemStack s : process.in) {
			NBTTagCompound tag = new NBTTagCompound();
			s.func_77955_b(tag);
			in.func_74742_a(tag);
		}
		// Crafting patterns have a 3x3 grid, so the inputs are padded to
		// 9 slots.
		while (process.crafting && in.func_74745_c() < 9) {
			in.func_74742_a(new NBTTagCompound());
		}
		NBTTagList out = new NBTTagList();
		for (ItemStack s : process.out) {
			NBTTagCompound tag = new NBTTagCompound();
			s.func_77955_b(tag);
			out.func_74742_a(tag);
		}
		NBTTagCompound data = new NBTTagCompound();
		data.func_74782_a("in", in);
		data.func_74782_a("out", out);
		data.func_74757_a("crafting", process.crafting);
		data.func_74757_a("substitute", process.substitute);
		ItemStack pattern = AEApi.instance().definitions().items().encodedPattern().maybeStack(1).get();
		pattern.func_77982_d(data);
		return pattern;
	}
}
