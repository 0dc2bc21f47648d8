// Stand-in for Minecraft's net.minecraft.item.crafting.IRecipe: a crafting recipe.
package net.minecraft.item.crafting;

import net.minecraft.item.ItemStack;

/** A crafting recipe with its output. */
public interface IRecipe {

    ItemStack func_77571_b();
}
