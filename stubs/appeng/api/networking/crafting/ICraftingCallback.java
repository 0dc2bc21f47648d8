// Stand-in for AE2's appeng.api.networking.crafting.ICraftingCallback: told when a job's calculation ends.
package appeng.api.networking.crafting;

/** Called when a crafting calculation is complete. */
public interface ICraftingCallback {
    void calculationComplete(ICraftingJob job);
}
