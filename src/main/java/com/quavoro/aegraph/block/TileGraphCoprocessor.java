package com.quavoro.aegraph.block;

import appeng.tile.TileEvent;
import appeng.tile.crafting.TileCraftingTile;
import appeng.tile.events.TileEventType;

import com.quavoro.aegraph.AEGraphMod;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/**
 * The tile of {@link com.quavoro.aegraph.block.BlockGraphCoprocessor}.
 *
 * <p>It <em>is</em> an AE2 {@link TileCraftingTile}, so the crafting CPU multiblock machinery is
 * reused unchanged; this class only adds a stored plan.
 */
public class TileGraphCoprocessor extends TileCraftingTile {

    /** The last plan stored for this CPU, persisted in the world NBT. */
    private NBTTagCompound lastPlan;

    @Override
    protected ItemStack getItemFromTile(final Object obj) {
        // Null until AEGraphMod.coprocessor is set; after that, one coprocessor item.
        return AEGraphMod.coprocessor == null ? null : new ItemStack(AEGraphMod.coprocessor);
    }

    /** A plain coprocessor, not a co-processing accelerator. */
    @Override
    public boolean isAccelerator() {
        // Returning false keeps this tile from counting as an accelerator in the CPU multiblock.
        return false;
    }

    /** @return last plan computed (for reopening the UI), or {@code null}. */
    public NBTTagCompound getLastPlan() {
        return this.lastPlan;
    }

    /** Store the latest plan and mark the tile dirty so it is saved. */
    public void setLastPlan(final NBTTagCompound plan) {
        // The compound is kept by reference, so later changes by the caller also change the stored
        // plan.
        this.lastPlan = plan;
        this.func_70296_d();
    }

    // --- Extra world NBT handlers for the stored plan, alongside the parent's own handlers.
    @TileEvent(TileEventType.WORLD_NBT_WRITE)
    public void writeToNBT_GraphCoprocessor(final NBTTagCompound data) {
        // With no plan the key is left out, and the read handler turns a missing key back into
        // null, so null round-trips.
        if (this.lastPlan != null) {
            data.func_74782_a("aegraphPlan", this.lastPlan);
        }
    }

    @TileEvent(TileEventType.WORLD_NBT_READ)
    public void readFromNBT_GraphCoprocessor(final NBTTagCompound data) {
        this.lastPlan = data.func_74764_b("aegraphPlan") ? data.func_74775_l("aegraphPlan") : null;
    }
}
