// Stand-in for AE2's appeng.api.networking.crafting.ICraftingMedium: a machine that can run a pattern.
package appeng.api.networking.crafting;

import net.minecraft.inventory.InventoryCrafting;

/** Accepts a pattern's inputs to craft. */
public interface ICraftingMedium {
    boolean pushPattern(ICraftingPatternDetails patternDetails, InventoryCrafting table);

    boolean isBusy();
}
