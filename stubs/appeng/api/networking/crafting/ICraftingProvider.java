// Stand-in for AE2's appeng.api.networking.crafting.ICraftingProvider: a machine that offers patterns.
package appeng.api.networking.crafting;

/** Offers patterns to the grid's crafting cache. */
public interface ICraftingProvider extends ICraftingMedium {
    void provideCrafting(ICraftingProviderHelper craftingTracker);
}
