// Stand-in for AE2's appeng.api.networking.events.MENetworkCraftingPatternChange: a provider's patterns changed.
package appeng.api.networking.events;

import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingProvider;

/** Posted when a crafting provider's patterns change. */
public class MENetworkCraftingPatternChange extends MENetworkEvent {
    public MENetworkCraftingPatternChange(final ICraftingProvider provider, final IGridNode node) {
    }
}
