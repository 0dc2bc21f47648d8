// Stand-in for AE2's appeng.helpers.PatternHelper: an encoded pattern stack decoded into pattern details.
package appeng.helpers;

import appeng.api.config.FuzzyMode;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEItemStack;
import appeng.util.item.AEItemStack;
import appeng.util.item.ItemList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;

/**
 * The details of an encoded pattern: its NBT holds "in" and "out" lists of item compounds (an empty compound
 * is an empty slot), "crafting" and "substitute". Equal by the pattern stack.
 */
public final class PatternHelper implements ICraftingPatternDetails {

    private final ItemStack pattern;
    private final IAEItemStack[] inputs;
    private final IAEItemStack[] outputs;
    private final IAEItemStack[] condensedInputs;
    private final IAEItemStack[] condensedOutputs;
    private final boolean crafting;
    private final boolean substitute;
    private int priority;

    public PatternHelper(final ItemStack is, final NBTTagCompound data) {
        pattern = is;
        crafting = data.func_74767_n("crafting");
        substitute = data.func_74767_n("substitute");
        inputs = read(data.func_150295_c("in", 10), true);
        outputs = read(data.func_150295_c("out", 10), false);
        condensedInputs = condense(inputs);
        condensedOutputs = condense(outputs);
    }

    private static IAEItemStack[] read(final NBTTagList list, final boolean keepEmpty) {
        final List<IAEItemStack> out = new ArrayList<>();
        for (int i = 0; i < list.func_74745_c(); i++) {
            final NBTTagCompound t = list.func_150305_b(i);
            final IAEItemStack s = t.func_74764_b("id") ? AEItemStack.create(ItemStack.func_77949_a(t)) : null;
            if (s != null || keepEmpty) {
                out.add(s);
            }
        }
        return out.toArray(new IAEItemStack[0]);
    }

    private static IAEItemStack[] condense(final IAEItemStack[] stacks) {
        final ItemList merged = new ItemList();
        for (IAEItemStack s : stacks) {
            if (s != null) {
                merged.add(s.copy());
            }
        }
        final List<IAEItemStack> out = new ArrayList<>();
        for (IAEItemStack s : merged) {
            out.add(s);
        }
        return out.toArray(new IAEItemStack[0]);
    }

    @Override
    public ItemStack getPattern() {
        return pattern;
    }

    @Override
    public boolean isValidItemForSlot(final int slot, final ItemStack is, final World world) {
        // The offered stack is only compared with the encoded input here, while AE2 checks a
        // crafting pattern's slot by trying the pattern's recipe with the stack in place.
        final IAEItemStack in = slot < inputs.length ? inputs[slot] : null;
        final IAEItemStack offered = AEItemStack.create(is);
        if (in == null || offered == null) {
            return in == offered;
        }
        return substitute ? in.fuzzyComparison(offered, FuzzyMode.IGNORE_ALL) : in.isSameType(offered);
    }

    @Override
    public boolean isCraftable() {
        return crafting;
    }

    @Override
    public IAEItemStack[] getInputs() {
        return inputs;
    }

    @Override
    public IAEItemStack[] getCondensedInputs() {
        return condensedInputs;
    }

    @Override
    public IAEItemStack[] getCondensedOutputs() {
        return condensedOutputs;
    }

    @Override
    public IAEItemStack[] getOutputs() {
        return outputs;
    }

    @Override
    public boolean canSubstitute() {
        return substitute;
    }

    @Override
    public ItemStack getOutput(final InventoryCrafting table, final World world) {
        // The first encoded output is returned whatever the table holds, while AE2 works out a
        // crafting pattern's result by running its recipe on the table.
        return outputs.length == 0 ? null : outputs[0].getItemStack();
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(final int priority) {
        this.priority = priority;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof PatternHelper && ItemStack.func_77989_b(pattern, ((PatternHelper) o).pattern);
    }

    @Override
    public int hashCode() {
        return AEItemStack.create(pattern).hashCode();
    }
}
