// Stand-in for Minecraft's net.minecraft.nbt.NBTSizeTracker: limits how much NBT a read may build.
package net.minecraft.nbt;

/** Counts the bits read and fails once the limit is passed. */
public class NBTSizeTracker {

    private final long limit;
    private long read;

    public NBTSizeTracker(final long limit) {
        this.limit = limit;
    }

    /** Accounts {@code bits} more bits. */
    public void func_152450_a(final long bits) {
        read += bits / 8;
        if (read > limit) {
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + read + " bytes where max allowed: " + limit);
        }
    }
}
