// Stand-in for AE2's appeng.api.networking.crafting.ICraftingRequester: a machine that orders crafting jobs.
package appeng.api.networking.crafting;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionHost;
import appeng.api.storage.data.IAEItemStack;
import com.google.common.collect.ImmutableSet;

/** Orders jobs and receives their results. */
public interface ICraftingRequester extends IActionHost {
    ImmutableSet<ICraftingLink> getRequestedJobs();

    IAEItemStack injectCraftedItems(ICraftingLink link, IAEItemStack items, Actionable mode);

    void jobStateChange(ICraftingLink link);
}
