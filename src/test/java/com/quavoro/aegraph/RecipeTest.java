/*
 * Finds the shaped recipe that makes the co-processor's item form, the Fast Feed Card and the
 * remote bus. Each one's 3x3 grid is compared slot by slot with AE2 materials taken from AE2's own
 * definitions.
 */
package com.quavoro.aegraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appeng.api.AEApi;
import appeng.api.definitions.IDefinitions;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.ShapedRecipes;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 12: the three shaped recipes, made of the AE2 materials that init names. */
@RunWith(GameRunner.class)
public class RecipeTest {

    /**
     * Returns the first shaped recipe in registry order whose output item matches, regardless of
     * count or damage. It throws `AssertionError` when none matches.
     */
    private static ShapedRecipes recipeFor(final Item item) {
        for (IRecipe recipe : GameRegistry.recipes) {
            if (recipe instanceof ShapedRecipes && ((ShapedRecipes) recipe).func_77571_b().func_77973_b() == item) {
                return (ShapedRecipes) recipe;
            }
        }
        throw new AssertionError("no recipe for " + item);
    }

    /**
     * Both checked size fields must be 3, then all nine slots are compared in order; `slots` must
     * therefore hold nine stacks.
     */
    private static void assertSlots(final ShapedRecipes recipe, final ItemStack... slots) {
        assertEquals(3, recipe.field_77576_b);
        assertEquals(3, recipe.field_77577_c);
        for (int i = 0; i < 9; i++) {
            assertTrue("slot " + i, slots[i].func_77969_a(recipe.field_77574_d[i]));
        }
    }

    @Test
    public void threeRecipesOfAe2Materials() {
        final IDefinitions ae = AEApi.instance().definitions();
        final ItemStack e = ae.materials().engProcessor().maybeStack(1).get();
        final ItemStack c = ae.materials().calcProcessor().maybeStack(1).get();
        final ItemStack l = ae.materials().logicProcessor().maybeStack(1).get();
        final ItemStack p = ae.materials().fluixPearl().maybeStack(1).get();
        final ItemStack x = ae.blocks().craftingAccelerator().maybeStack(1).get();
        final ItemStack a = ae.materials().advCard().maybeStack(1).get();
        final ItemStack s = ae.materials().cardSpeed().maybeStack(1).get();
        final ItemStack bus = ae.parts().storageBus().maybeStack(1).get();
        final ItemStack i = ae.parts().iface().maybeStack(1).get();
        // The co-processor is a block, so its recipe is found through its item form. The grids
        // read row by row, so the fifth argument is the center slot.
        assertSlots(recipeFor(Item.func_150898_a(AEGraphMod.coprocessor)), e, c, e, l, x, l, e, c, e);
        assertSlots(recipeFor(AEGraphMod.fastFeedCard), e, p, e, a, s, a, e, p, e);
        assertSlots(recipeFor(AEGraphMod.remoteBus), e, p, e, bus, i, bus, e, p, e);
    }
}
