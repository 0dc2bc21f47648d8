// Stand-in for Minecraft's net.minecraft.nbt.CompressedStreamTools: gzip-compressed NBT streams.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Writes and reads a root compound as gzip-compressed binary NBT. */
public class CompressedStreamTools {

    /** Writes the compound gzip-compressed to the stream and closes it. */
    public static void func_74799_a(final NBTTagCompound tag, final OutputStream stream) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))) {
            out.writeByte(10);
            out.writeUTF("");
            tag.write(out);
        }
    }

    /** Reads a gzip-compressed compound, failing when it grows beyond the tracker's limit. */
    public static NBTTagCompound func_152457_a(final byte[] data, final NBTSizeTracker tracker) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(data))))) {
            if (in.readByte() != 10) {
                throw new IOException("Root tag must be a named compound tag");
            }
            in.readUTF();
            final NBTTagCompound tag = new NBTTagCompound();
            tag.read(in, 0, tracker);
            return tag;
        }
    }
}
