package com.quavoro.aegraph.remote;

import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEItemStack;
import appeng.util.item.AEItemStack;

import com.quavoro.aegraph.AEGraphMod;

import java.util.Objects;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

/**
 * One item a {@link PartRemoteBus} offers its grid: a processing step without inputs, run by the
 * network behind the bus. Identified by the bus's position and side, the output with its amount
 * per run, and the exclusive flag; its pattern stack carries all of them.
 */
public class RemotePattern implements ICraftingPatternDetails {

    private static final IAEItemStack[] NO_INPUTS = new IAEItemStack[0];

    private final int dim;
    private final int x;
    private final int y;
    private final int z;
    private final int side;
    /** The output, its stack size the amount per run. */
    private final IAEItemStack output;
    private final IAEItemStack[] outputs;
    private final boolean exclusive;
    private int priority;

    RemotePattern(int dim, int x, int y, int z, int side, IAEItemStack output, boolean exclusive) {
        this.dim = dim;
        this.x = x;
        this.y = y;
        this.z = z;
        this.side = side;
        this.output = output.copy();
        this.outputs = new IAEItemStack[] {this.output};
        this.exclusive = exclusive;
    }

    /** The pattern read back from a Remote Pattern stack, or null when the stack holds none. */
    static RemotePattern read(ItemStack is) {
        NBTTagCompound tag = is == null ? null : is.func_77978_p();
        ItemStack out = tag == null ? null : ItemStack.func_77949_a(tag.func_74775_l("out"));
        if (out == null) {
            return null;
        }
        return new RemotePattern(tag.func_74762_e("dim"), tag.func_74762_e("x"), tag.func_74762_e("y"),
                tag.func_74762_e("z"), tag.func_74762_e("side"),
                AEItemStack.create(out).setStackSize(tag.func_74763_f("amount")), tag.func_74767_n("exclusive"));
    }

    /** The output, its stack size the amount per run. */
    public IAEItemStack output() {
        return output;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    @Override
    public ItemStack getPattern() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("dim", dim);
        tag.func_74768_a("x", x);
        tag.func_74768_a("y", y);
        tag.func_74768_a("z", z);
        tag.func_74768_a("side", side);
        ItemStack out = output.getItemStack();
        out.field_77994_a = 1;
        tag.func_74782_a("out", out.func_77955_b(new NBTTagCompound()));
        tag.func_74772_a("amount", output.getStackSize());
        tag.func_74757_a("exclusive", exclusive);
        ItemStack pattern = new ItemStack(AEGraphMod.remotePattern);
        pattern.func_77982_d(tag);
        return pattern;
    }

    @Override
    public boolean isValidItemForSlot(int slotIndex, ItemStack itemStack, World world) {
        return false;
    }

    @Override
    public boolean isCraftable() {
        return false;
    }

    @Override
    public IAEItemStack[] getInputs() {
        return NO_INPUTS;
    }

    @Override
    public IAEItemStack[] getCondensedInputs() {
        return NO_INPUTS;
    }

    @Override
    public IAEItemStack[] getCondensedOutputs() {
        return outputs;
    }

    @Override
    public IAEItemStack[] getOutputs() {
        return outputs;
    }

    @Override
    public boolean canSubstitute() {
        return false;
    }

    /** Only crafting patterns have a crafting-table result. */
    @Override
    public ItemStack getOutput(InventoryCrafting craftingInv, World world) {
        return null;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RemotePattern)) {
            return false;
        }
        RemotePattern p = (RemotePattern) o;
        return dim == p.dim && x == p.x && y == p.y && z == p.z && side == p.side && exclusive == p.exclusive
                && output.equals(p.output) && output.getStackSize() == p.output.getStackSize();
    }

    @Override
    public int hashCode() {
        return Objects.hash(dim, x, y, z, side, exclusive, output, output.getStackSize());
    }
}
