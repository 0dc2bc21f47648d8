// Stand-in for AE2's appeng.api.networking.crafting.ICraftingLink: ties a requester to a running job.
package appeng.api.networking.crafting;

import net.minecraft.nbt.NBTTagCompound;

/** Link between a requester and a CPU running its job. */
public interface ICraftingLink {
    boolean isCanceled();

    boolean isDone();

    void cancel();

    void writeToNBT(NBTTagCompound tag);

    String getCraftingID();
}
