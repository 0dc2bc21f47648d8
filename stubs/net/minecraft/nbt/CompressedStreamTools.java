// Stand-in for Minecraft's net.minecraft.nbt.CompressedStreamTools: gzip-compressed NBT streams.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Writes and reads a compound as gzip-compressed binary NBT. */
public class CompressedStreamTools {

    /** Writes the compound gzip-compressed to the stream and closes it. */
    public static void func_74799_a(final NBTTagCompound tag, final OutputStream stream) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))) {
            tag.write(out);
        }
    }

    /** Reads a gzip-compressed compound, failing once more bytes than the tracker's limit are read. */
    public static NBTTagCompound func_152457_a(final byte[] data, final NBTSizeTracker tracker) throws IOException {
        final InputStream unzipped = new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(data)));
        try (DataInputStream in = new DataInputStream(new Counting(unzipped, tracker))) {
            final NBTTagCompound tag = new NBTTagCompound();
            tag.read(in);
            return tag;
        }
    }

    /** Tells the tracker of every byte read through it. */
    private static final class Counting extends FilterInputStream {
        private final NBTSizeTracker tracker;

        Counting(final InputStream in, final NBTSizeTracker tracker) {
            super(in);
            this.tracker = tracker;
        }

        @Override
        public int read() throws IOException {
            final int b = super.read();
            if (b >= 0) {
                tracker.count(1);
            }
            return b;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            final int n = super.read(b, off, len);
            if (n > 0) {
                tracker.count(n);
            }
            return n;
        }
    }
}
