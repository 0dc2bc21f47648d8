// Stand-in for Minecraft's net.minecraft.nbt.NBTSizeTracker: limits how much NBT a read may build.
package net.minecraft.nbt;

import java.io.IOException;

/** Counts the bytes read and fails once they pass the limit. */
public class NBTSizeTracker {

    private final long limit;
    private long read;

    public NBTSizeTracker(final long limit) {
        this.limit = limit;
    }

    /** Counts {@code bytes} more bytes read. */
    void count(final long bytes) throws IOException {
        read += bytes;
        if (read > limit) {
            throw new IOException("NBT data is longer than the limit of " + limit + " bytes");
        }
    }
}
