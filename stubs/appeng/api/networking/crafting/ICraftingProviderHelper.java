// Stand-in for AE2's appeng.api.networking.crafting.ICraftingProviderHelper: collects offered patterns.
package appeng.api.networking.crafting;

import appeng.api.storage.data.IAEItemStack;

/** Receives the patterns a provider offers. */
public interface ICraftingProviderHelper {
    void addCraftingOption(ICraftingMedium medium, ICraftingPatternDetails api);

    void setEmitable(IAEItemStack what);
}
