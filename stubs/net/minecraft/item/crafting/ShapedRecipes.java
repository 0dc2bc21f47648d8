// Stand-in for Minecraft's net.minecraft.item.crafting.ShapedRecipes: a shaped crafting grid recipe.
package net.minecraft.item.crafting;

import net.minecraft.item.ItemStack;

/** A shaped recipe: width x height ingredients by slot (row-major, null = empty) and the output. */
public class ShapedRecipes implements IRecipe {

    public final int field_77576_b;
    public final int field_77577_c;
    public final ItemStack[] field_77574_d;
    private final ItemStack output;

    public ShapedRecipes(final int width, final int height, final ItemStack[] items, final ItemStack output) {
        field_77576_b = width;
        field_77577_c = height;
        field_77574_d = items;
        this.output = output;
    }

    @Override
    public ItemStack func_77571_b() {
        return output;
    }
}
