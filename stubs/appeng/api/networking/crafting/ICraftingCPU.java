// Stand-in for AE2's appeng.api.networking.crafting.ICraftingCPU: a crafting CPU.
package appeng.api.networking.crafting;

/** A crafting CPU of a grid. */
public interface ICraftingCPU {
    boolean isBusy();

    long getAvailableStorage();

    int getCoProcessors();

    String getName();
}
