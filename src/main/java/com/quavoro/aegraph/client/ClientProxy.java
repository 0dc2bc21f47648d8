package com.quavoro.aegraph.client;

import appeng.client.render.BusRenderer;

import com.quavoro.aegraph.AEGraphMod;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.client.MinecraftForgeClient;

/**
 * Client proxy. Requests to open the plan graph or the remote bus screen are stored here and the
 * screens are shown on the next {@link TickEvent.ClientTickEvent}, so GUI state is only touched on
 * the client main thread.
 */
public class ClientProxy extends AEGraphMod.CommonProxy {

    /**
     * Only the latest request is kept. A new one overwrites any request not yet taken by the tick
     * handler.
     */
    private final AtomicReference<NBTTagCompound> pending = new AtomicReference<>();
    private final AtomicReference<NBTTagCompound> pendingRemoteBus = new AtomicReference<>();

    @Override
    public void init() {
        FMLCommonHandler.instance().bus().register(this);
        // Draw the Remote Bus item with AE's bus renderer. Registered here so the
        // item renderer only ever resolves client-side.
        MinecraftForgeClient.registerItemRenderer(AEGraphMod.remoteBus,
                BusRenderer.INSTANCE);
        // Hide the Remote Pattern item from NEI. Done by class-name invoke (not a class reference)
        // because NEI is an optional dependency.
        hideFromNei(new ItemStack(AEGraphMod.remotePattern));
    }

    /** No-op if NEI isn't present. Otherwise calls {@code codechicken.nei.api.API.hideItem(stack)}. */
    private static void hideFromNei(final ItemStack stack) {
        // Returns before any reflection, so NEI classes are never looked up when the mod is
        // absent.
        if (!Loader.isModLoaded("NotEnoughItems")) {
            return;
        }
        try {
            final Class<?> api = Class.forName("codechicken.nei.api.API");
            api.getMethod("hideItem", ItemStack.class).invoke(null, stack);
        } catch (Throwable t) {
            AEGraphMod.LOG.warn("Could not hide {} in NEI", stack, t);
        }
    }

    @Override
    public void openGraph(final NBTTagCompound snapshot) {
        this.pending.set(snapshot);
    }

    @Override
    public void openRemoteBus(final NBTTagCompound state) {
        this.pendingRemoteBus.set(state);
    }

    @SubscribeEvent
    public void onClientTick(final TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so pending requests are taken once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // getAndSet takes and clears in one step, so a request set at the same moment is neither
        // lost nor shown twice.
        final NBTTagCompound snapshot = this.pending.getAndSet(null);
        if (snapshot != null) {
            Minecraft.func_71410_x().func_147108_a(new GuiPlanGraph(snapshot));
        }
        // When both requests are pending in one tick, the remote bus screen is set last and
        // replaces the plan graph.
        final NBTTagCompound rb = this.pendingRemoteBus.getAndSet(null);
        if (rb != null) {
            // When the matching GUI is already open, refresh it in place instead of
            // reopening it; open a new one only when a different screen is showing.
            final GuiScreen open = Minecraft.func_71410_x().field_71462_r;
            if (open instanceof GuiRemoteBus && ((GuiRemoteBus) open).isFor(rb)) {
                ((GuiRemoteBus) open).update(rb);
            } else {
                Minecraft.func_71410_x().func_147108_a(new GuiRemoteBus(rb));
            }
        }
    }
}
