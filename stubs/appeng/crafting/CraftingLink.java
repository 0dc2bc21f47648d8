// Stand-in for AE2's appeng.crafting.CraftingLink: ties a requester to the CPU running its job.
package appeng.crafting;

import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;

/**
 * A job's link between the requester (may be none: a standalone job) and the CPU, by crafting id. A link
 * loaded from NBT has no CPU until {@code CraftingGridCache.addLink} pairs it with the CPU holding its id.
 */
public final class CraftingLink implements ICraftingLink {

    private final String craftingID;
    private final ICraftingRequester requester;
    private CraftingCPUCluster cpu;
    private boolean canceled;
    private boolean done;

    public CraftingLink(final CraftingCPUCluster cpu, final ICraftingRequester requester) {
        this.craftingID = UUID.randomUUID().toString();
        this.cpu = cpu;
        this.requester = requester;
    }

    public CraftingLink(final NBTTagCompound data, final ICraftingRequester requester) {
        this.craftingID = data.func_74779_i("jobId");
        this.canceled = data.func_74767_n("cancelled");
        this.done = data.func_74767_n("finished");
        this.requester = requester;
    }

    public ICraftingRequester getRequester() {
        return requester;
    }

    public void attach(final CraftingCPUCluster cluster) {
        cpu = cluster;
    }

    public void markDone() {
        done = true;
        cpu = null;
        if (requester != null) {
            requester.jobStateChange(this);
        }
    }

    public void markCanceled() {
        canceled = true;
        cpu = null;
        if (requester != null) {
            requester.jobStateChange(this);
        }
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public void cancel() {
        if (done || canceled) {
            return;
        }
        if (cpu != null) {
            cpu.cancel();
        } else {
            markCanceled();
        }
    }

    @Override
    public void writeToNBT(final NBTTagCompound tag) {
        tag.func_74778_a("jobId", craftingID);
        tag.func_74757_a("cancelled", canceled);
        tag.func_74757_a("finished", done);
    }

    @Override
    public String getCraftingID() {
        return craftingID;
    }
}
