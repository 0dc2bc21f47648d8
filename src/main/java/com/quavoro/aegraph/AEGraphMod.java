/*
 * Forge entry point that wires the graph-crafting mod into the game lifecycle. Pre-init loads the
 * config and registers the co-processor block, its tile entity, the card and bus items and the
 * network code. Init starts the proxy, registers the crafting job driver on the FML event bus and
 * adds three shaped recipes built from AE2 materials. Post-init forces three AE2 classes to load
 * and switches the planner off if the job factory and CPU patches did not apply. Server start
 * registers the /aegraph command and, when enabled, the self-test.
 */
package com.quavoro.aegraph;

import appeng.api.AEApi;
import appeng.api.definitions.IDefinitions;
import appeng.block.AEBaseItemBlock;

import com.quavoro.aegraph.ae.GraphCraftingJob;
import com.quavoro.aegraph.asm.AEGraphTransformer;
import com.quavoro.aegraph.block.BlockGraphCoprocessor;
import com.quavoro.aegraph.block.TileGraphCoprocessor;
import com.quavoro.aegraph.item.FastFeed;
import com.quavoro.aegraph.item.ItemFastFeedCard;
import com.quavoro.aegraph.network.AEGraphNetwork;
import com.quavoro.aegraph.remote.ItemRemoteBus;
import com.quavoro.aegraph.remote.ItemRemotePattern;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(modid = AEGraphMod.MODID, name = "AE2 Graph Crafting", version = "1.0.0", dependencies = "required-after:appliedenergistics2")
public class AEGraphMod
{

    public static final String MODID = "aegraph";
    public static final Logger LOG = LogManager.getLogger("AEGraph");

    public static BlockGraphCoprocessor coprocessor;
    public static ItemFastFeedCard fastFeedCard;
    public static ItemRemoteBus remoteBus;
    public static ItemRemotePattern remotePattern;

    /**
     * The annotation fills proxy with ClientProxy on the client and with the CommonProxy below on
     * a dedicated server, where calls through proxy do nothing.
     */
    @SidedProxy(clientSide = "com.quavoro.aegraph.client.ClientProxy", serverSide = "com.quavoro.aegraph.AEGraphMod$CommonProxy")
    public static CommonProxy proxy;

    /**
     * Server-side defaults: every method is empty, so requests to open a screen are ignored where
     * no client exists.
     */
    public static class CommonProxy
    {
        public void init()
        {
        }

        public void openGraph(final NBTTagCompound snapshot)
        {
        }

        public void openRemoteBus(final NBTTagCompound state)
        {
        }

    }

    @Mod.EventHandler
    public void preInit(final FMLPreInitializationEvent event)
    {
        // The config is loaded before any block or item is constructed or registered.
        AEGraphConfig.load(event.getSuggestedConfigurationFile());
        coprocessor = new BlockGraphCoprocessor();
        GameRegistry.registerBlock(coprocessor, AEBaseItemBlock.class, "coprocessor");
        GameRegistry.registerTileEntity(TileGraphCoprocessor.class, "aegraph.coprocessor");
        FastFeed.createType();
        fastFeedCard = new ItemFastFeedCard();
        GameRegistry.registerItem(fastFeedCard, "fastFeedCard");
        remoteBus = new ItemRemoteBus();
        GameRegistry.registerItem(remoteBus, "remoteBus");
        remotePattern = new ItemRemotePattern();
        GameRegistry.registerItem(remotePattern, "remotePattern");
        AEGraphNetwork.init();
    }

    @Mod.EventHandler
    public void init(final FMLInitializationEvent event)
    {
        proxy.init();
        FMLCommonHandler.instance().bus().register(GraphCraftingJob.DRIVER);
        FastFeed.registerSupport();
        final IDefinitions ae = AEApi.instance().definitions();
        // maybeStack(1).orNull() yields null for an AE2 item that is disabled; addShaped checks
        // for that and skips the recipe.
        final ItemStack logic = ae.materials().logicProcessor().maybeStack(1).orNull();
        final ItemStack calc = ae.materials().calcProcessor().maybeStack(1).orNull();
        final ItemStack eng = ae.materials().engProcessor().maybeStack(1).orNull();
        final ItemStack pearl = ae.materials().fluixPearl().maybeStack(1).orNull();
        addShaped("Graph Co-Processor", new ItemStack(coprocessor),
                new String[]{"ECE", "LXL", "ECE"},
                'E', eng, 'C', calc, 'L', logic,
                'X', ae.blocks().craftingAccelerator().maybeStack(1).orNull());
        addShaped("Fast Feed Card", new ItemStack(fastFeedCard),
                new String[]{"EPE", "ASA", "EPE"},
                'E', eng, 'P', pearl,
                'A', ae.materials().advCard().maybeStack(1).orNull(),
                'S', ae.materials().cardSpeed().maybeStack(1).orNull());
        addShaped("Remote Crafting Bus", new ItemStack(remoteBus),
                new String[]{"EPE", "SIS", "EPE"},
                'E', eng, 'P', pearl,
                'S', ae.parts().storageBus().maybeStack(1).orNull(),
                'I', ae.parts().iface().maybeStack(1).orNull());
    }

    /**
     * keys alternates a pattern character with its ingredient, so the loop checks only the odd
     * indexes. The first null ingredient logs its character and the whole recipe is skipped rather
     * than registered with a hole.
     */
    private static void addShaped(final String name, final ItemStack result, final String[] rows,
                                  final Object... keys)
    {
        for (int k = 1; k < keys.length; k += 2)
        {
            if (keys[k] == null)
            {
                LOG.warn("An AE2 ingredient ('{}') is disabled, no recipe for the {}", keys[k - 1], name);
                return;
            }
        }
        // The recipe array is rows followed by keys. The co-processor's three rows and eight keys
        // give an 11-element array: ECE, LXL, ECE, 'E', eng, and so on up to 'X' and the
        // accelerator, the flat form addShapedRecipe takes.
        final Object[] recipe = new Object[rows.length + keys.length];
        System.arraycopy(rows, 0, recipe, 0, rows.length);
        System.arraycopy(keys, 0, recipe, rows.length, keys.length);
        GameRegistry.addShapedRecipe(result, recipe);
    }

    @Mod.EventHandler
    public void postInit(final FMLPostInitializationEvent event)
    {
        // Loads and initializes these three AE2 classes now, before the AEGraphTransformer flags
        // are checked below. Any Throwable, including a linkage error, stops startup with a
        // RuntimeException naming the class.
        for (final String name : new String[]{
                "appeng.me.cache.CraftingGridCache",
                "appeng.me.cluster.implementations.CraftingCPUCluster",
                "appeng.helpers.DualityInterface"})
        {
            try
            {
                Class.forName(name, true, AEGraphMod.class.getClassLoader());
            } catch (final Throwable t)
            {
                throw new RuntimeException("AEGraph: patched AE2 class " + name + " failed to load", t);
            }
        }
        // A missing interface or CPU-inject patch only logs an error; the planner stays on.
        if (!AEGraphTransformer.patchedInterface)
            LOG.error("ME Interface was not patched, the Fast Feed Card does nothing");
        if (!AEGraphTransformer.patchedCpuInject)
            LOG.error("CraftingCPUCluster.injectItems was not patched, CPUs keep byproducts until the job ends");
        if (AEGraphTransformer.patchedJobFactory
                && AEGraphTransformer.patchedCpu
                && AEGraphTransformer.patchedCpuSubmit)
            LOG.info("AE2 crafting calculator replaced by the graph planner.");
        else
        {
            LOG.error("AE2 classes were not patched (job factory: {}, cpu: {}, cpu jobs: {}). "
                            + "The graph planner is inactive.",
                    AEGraphTransformer.patchedJobFactory,
                    AEGraphTransformer.patchedCpu,
                    AEGraphTransformer.patchedCpuSubmit);
            // This changes only the field: /aegraph on, or a reload of a file that says true,
            // turns the planner on again.
            AEGraphConfig.enabled = false;
        }
    }

    @Mod.EventHandler
    public void serverStarting(final FMLServerStartingEvent event)
    {
        event.registerServerCommand(new CommandAEGraph());
        // The command is registered on every server start. SelfTest is only put on the FML bus
        // when SelfTest.isEnabled returns true, and the warning gives the height at spawn where
        // its network is built.
        if (SelfTest.isEnabled())
        {
            LOG.warn("Self-test mode: an ME test network will be built at world spawn, y=200");
            FMLCommonHandler.instance().bus().register(new SelfTest());
        }
    }
}
