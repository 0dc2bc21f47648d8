/*
 * Condenses a solved crafting plan and its model into one NBT compound that lists the items the
 * plan touches and the recipes it runs. The build method first totals each item's produced and
 * consumed amounts from the recipe runs. It then keeps only the items that matter and renumbers
 * them. Recipes are written against those new numbers, together with pattern data and an icon of
 * the crafting machine that is looked up through the grid's crafting cache. Summary totals follow,
 * and an optional crafting job adds stock figures.
 */
package com.quavoro.aegraph.ae;

import appeng.api.AEApi;
import appeng.api.implementations.IUpgradeableHost;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingMedium;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IItemList;
import appeng.helpers.DualityInterface;
import appeng.helpers.IInterfaceHost;
import appeng.me.cache.CraftingGridCache;

import com.quavoro.aegraph.AEGraphMod;
import com.quavoro.aegraph.core.Plan;
import com.quavoro.aegraph.core.Problem;
import com.quavoro.aegraph.core.Recipe;
import com.quavoro.aegraph.remote.PartRemoteBus;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Packs a solved plan into an NBT snapshot: the used items with their
 * produce/consume/extract/missing flows, and the recipes run (with the crafting
 * pattern and the crafting machine's icon).
 */
final class PlanSnapshot {

    private PlanSnapshot() {}

    /** Builds the snapshot NBT. {@code stock} may be null (no stock-status pass). */
    static NBTTagCompound build(IGrid grid, ModelBuilder.Model m, Plan plan,
                                ICraftingJob stock, long created) {
        Problem problem = m.problem;
        int n = problem.itemCount;

        // Each output adds runs times its amount to produced, and each input adds the same to
        // consumed; for example, a recipe run 3 times that outputs 4 of an item adds 12. Recipes
        // with zero or negative runs contribute nothing.
        long[] produced = new long[n];
        long[] consumed = new long[n];
        for (int r = 0; r < plan.runs.length; r++) {
            long runs = plan.runs[r];
            if (runs <= 0) continue;
            Recipe recipe = problem.recipes.get(r);
            for (int k = 0; k < recipe.outItems.length; k++)
                produced[recipe.outItems[k]] += runs * recipe.outAmounts[k];
            for (int k = 0; k < recipe.inItems.length; k++)
                consumed[recipe.inItems[k]] += runs * recipe.inAmounts[k];
        }

        // remap turns a problem item index into its position in the stored items list, or -1 when
        // the item is dropped; with items 0 to 4 and only 1 and 3 kept, remap becomes -1, 0, -1,
        // 1, -1. The target is always kept, so its own remap entry is valid for the "target" key.
        int[] remap = new int[n];
        NBTTagList items = new NBTTagList();
        int idx = 0;
        long requestedItems = 0, requestedFluid = 0;
        for (int i = 0; i < n; i++) {
            remap[i] = -1;
            boolean keep = (i == problem.target) || produced[i] > 0 || consumed[i] > 0
                    || plan.extract[i] > 0 || plan.missing[i] > 0;
            if (!keep) continue;
            remap[i] = idx++;
            NBTTagCompound tag = new NBTTagCompound();
            ItemStack icon = m.keys.get(i).getItemStack();
            icon.field_77994_a = 1;
            tag.func_74782_a("item", icon.func_77955_b(new NBTTagCompound()));
            tag.func_74757_a("fluid", m.fluid[i]);
            if (m.virtual[i]) tag.func_74757_a("any", true);
            tag.func_74772_a("take", plan.extract[i]);
            tag.func_74772_a("missing", plan.missing[i]);
            tag.func_74772_a("produced", produced[i]);
            tag.func_74772_a("consumed", consumed[i]);
            items.func_74742_a(tag);
            // The target's extraction is left out of the requested totals, which the fluid flag
            // splits into item and fluid sums.
            if (i != problem.target) {
                if (m.fluid[i]) requestedFluid += plan.extract[i];
                else requestedItems += plan.extract[i];
            }
        }

        // Only the concrete cache class offers getMediums, so any other crafting cache leaves this
        // null and no recipe gets a machine icon.
        CraftingGridCache cache = grid.getCache(ICraftingGrid.class) instanceof CraftingGridCache
                ? (CraftingGridCache) grid.getCache(ICraftingGrid.class) : null;

        NBTTagList recipes = new NBTTagList();
        // Second pass over the same runs, writing one compound per executed recipe with its inputs
        // and outputs given as remapped item indices.
        for (int r = 0; r < plan.runs.length; r++) {
            long runs = plan.runs[r];
            if (runs <= 0) continue;
            Recipe recipe = problem.recipes.get(r);
            ICraftingPatternDetails pattern = m.patterns.get(r);
            NBTTagCompound rec = new NBTTagCompound();
            rec.func_74772_a("runs", runs);
            rec.func_74782_a("in", stacks(recipe.inItems, recipe.inAmounts, remap));
            rec.func_74782_a("out", stacks(recipe.outItems, recipe.outAmounts, remap));
            // A recipe without a pattern is marked as a substitution and carries no crafting flag,
            // pattern stack or icon.
            if (pattern == null) {
                rec.func_74757_a("substitution", true);
                recipes.func_74742_a(rec);
                continue;
            }
            rec.func_74757_a("crafting", pattern.isCraftable());
            ItemStack patternStack = pattern.getPattern();
            if (patternStack != null) rec.func_74782_a("pattern", patternStack.func_77955_b(new NBTTagCompound()));
            ItemStack icon = crafterIcon(cache, pattern);
            if (icon != null) rec.func_74782_a("icon", icon.func_77955_b(new NBTTagCompound()));
            recipes.func_74742_a(rec);
        }

        NBTTagCompound out = new NBTTagCompound();
        out.func_74768_a("target", remap[problem.target]);
        out.func_74772_a("amount", problem.targetAmount);
        out.func_74782_a("items", items);
        out.func_74782_a("recipes", recipes);
        out.func_74772_a("takeItems", requestedItems);
        out.func_74772_a("takeFluid", requestedFluid);
        out.func_74757_a("missing", plan.hasMissing());
        out.func_74772_a("created", created);

        // With a crafting job given, populatePlan fills a fresh item list whose stack sizes are
        // summed into item and fluid totals using ModelBuilder.isFluidDrop; stockMissing records
        // whether that job is a simulation.
        if (stock != null) {
            IItemList<IAEItemStack> have = AEApi.instance().storage().createItemList();
            stock.populatePlan(have);
            long itemsHave = 0, fluidHave = 0;
            for (IAEItemStack st : have) {
                if (ModelBuilder.isFluidDrop(st)) fluidHave += st.getStackSize();
                else itemsHave += st.getStackSize();
            }
            out.func_74772_a("stockItems", itemsHave);
            out.func_74772_a("stockFluid", fluidHave);
            out.func_74757_a("stockMissing", stock.isSimulation());
        }
        return out;
    }

    /**
     * Writes each input or output as an index into the stored items list plus its amount, keeping
     * the recipe's own order.
     */
    private static NBTTagList stacks(int[] items, long[] amounts, int[] remap) {
        NBTTagList list = new NBTTagList();
        for (int k = 0; k < items.length; k++) {
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74768_a("i", remap[items[k]]);
            tag.func_74772_a("a", amounts[k]);
            list.func_74742_a(tag);
        }
        return list;
    }

    /** The crafting machine behind a pattern as an icon, or null. */
    private static ItemStack crafterIcon(CraftingGridCache cache, ICraftingPatternDetails pattern) {
        if (cache == null) return null;
        try {
            // The first medium that yields an icon wins. A remote bus part gives the mod's own
            // remote bus item, and an interface gives the machine beside it. Interfaces whose host
            // is not an interface host, or that face no machine, are skipped. Any throwable during
            // the lookup also ends in null.
            for (ICraftingMedium medium : cache.getMediums(pattern)) {
                if (medium instanceof PartRemoteBus)
                    return new ItemStack(AEGraphMod.remoteBus);
                if (medium instanceof DualityInterface) {
                    IUpgradeableHost host = ((DualityInterface) medium).getHost();
                    if (!(host instanceof IInterfaceHost)) continue;
                    ItemStack near = machineNextTo((IInterfaceHost) host);
                    if (near != null) return near;
                }
            }
        } catch (Throwable ignored) {
            // icon lookup failures yield no icon
        }
        return null;
    }

    /** The machine a crafting interface faces, as an icon, or null if none. */
    private static ItemStack machineNextTo(IInterfaceHost host) {
        TileEntity te = host.getTileEntity();
        // Without a tile entity or a world there are no neighbours to inspect.
        if (te == null || te.func_145831_w() == null) return null;
        World world = te.func_145831_w();
        // Checks the block at the offset in each direction the interface targets. Neighbours that
        // are themselves interface hosts are passed over. The first other tile entity whose block
        // has an item becomes the icon, using the damage value the block reports for that
        // position.
        for (ForgeDirection dir : host.getTargets()) {
            int x = te.field_145851_c + dir.offsetX, y = te.field_145848_d + dir.offsetY, z = te.field_145849_e + dir.offsetZ;
            TileEntity target = world.func_147438_o(x, y, z);
            if (target != null && !(target instanceof IInterfaceHost)) {
                Block block = world.func_147439_a(x, y, z);
                Item item = Item.func_150898_a(block);
                if (item != null) return new ItemStack(item, 1, block.func_149643_k(world, x, y, z));
            }
        }
        return null;
    }
}
