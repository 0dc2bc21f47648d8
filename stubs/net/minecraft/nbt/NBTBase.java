// Stand-in for Minecraft's net.minecraft.nbt.NBTBase: a typed named-binary-tag value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/** Base of all tags; {@link Value} holds the primitive, string and array tags. */
public abstract class NBTBase {

    /** The tag type id (1 byte .. 11 int array). */
    public abstract byte func_74732_a();

    abstract void write(DataOutput out) throws IOException;

    /**
     * Reading here has no nesting-depth limit and takes no size tracker, unlike Minecraft, which
     * fails once tags nest deeper than 512.
     */
    abstract void read(DataInput in) throws IOException;

    /** Deep copy. */
    public abstract NBTBase func_74737_b();

    static NBTBase create(final byte id) {
        // Any id other than 9 or 10 gives a Value in this stub, so an unknown id fails only later,
        // with an IOException from read or write; Minecraft's factory gives null for an unknown
        // id.
        return id == 10 ? new NBTTagCompound() : id == 9 ? new NBTTagList() : new Value(id, null);
    }

    /** A byte/short/int/long/float/double/string/byte[]/int[] tag. */
    static final class Value extends NBTBase {
        private final byte id;
        Object value;

        Value(final byte id, final Object value) {
            this.id = id;
            this.value = value;
        }

        @Override
        public byte func_74732_a() {
            return id;
        }

        @Override
        void write(final DataOutput out) throws IOException {
            switch (id) {
                case 1 -> out.writeByte((Byte) value);
                case 2 -> out.writeShort((Short) value);
                case 3 -> out.writeInt((Integer) value);
                case 4 -> out.writeLong((Long) value);
                case 5 -> out.writeFloat((Float) value);
                case 6 -> out.writeDouble((Double) value);
                case 7 -> {
                    out.writeInt(((byte[]) value).length);
                    out.write((byte[]) value);
                }
                case 8 -> out.writeUTF((String) value);
                case 11 -> {
                    out.writeInt(((int[]) value).length);
                    for (int i : (int[]) value) {
                        out.writeInt(i);
                    }
                }
                default -> throw new IOException("Bad tag type " + id);
            }
        }

        @Override
        void read(final DataInput in) throws IOException {
            switch (id) {
                case 1 -> value = in.readByte();
                case 2 -> value = in.readShort();
                case 3 -> value = in.readInt();
                case 4 -> value = in.readLong();
                case 5 -> value = in.readFloat();
                case 6 -> value = in.readDouble();
                case 7 -> {
                    final byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    value = b;
                }
                case 8 -> value = in.readUTF();
                case 11 -> {
                    final int[] a = new int[in.readInt()];
                    for (int i = 0; i < a.length; i++) {
                        a[i] = in.readInt();
                    }
                    value = a;
                }
                default -> throw new IOException("Bad tag type " + id);
            }
        }

        @Override
        public NBTBase func_74737_b() {
            return new Value(id, value instanceof byte[] b ? b.clone() : value instanceof int[] a ? a.clone() : value);
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof Value v && v.id == id && Objects.deepEquals(v.value, value);
        }

        @Override
        public int hashCode() {
            return Arrays.deepHashCode(new Object[]{value}) ^ id;
        }

        @Override
        public String toString() {
            return switch (id) {
                case 1 -> value + "b";
                case 2 -> value + "s";
                case 4 -> value + "L";
                case 5 -> value + "f";
                case 6 -> value + "d";
                case 7 -> "[" + ((byte[]) value).length + " bytes]";
                case 8 -> "\"" + value + "\"";
                case 11 -> Arrays.toString((int[]) value);
                default -> String.valueOf(value);
            };
        }
    }
}
