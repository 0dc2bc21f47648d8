// Stand-in for Minecraft's net.minecraft.nbt.NBTTagList: an ordered list of tags of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A list tag; its element type is set by the first tag appended. */
public class NBTTagList extends NBTBase {

    private final List<NBTBase> tags = new ArrayList<>();
    private byte type;

    @Override
    public byte func_74732_a() {
        return 9;
    }

    @Override
    void write(final DataOutput out) throws IOException {
        out.writeByte(tags.isEmpty() ? 0 : type);
        out.writeInt(tags.size());
        for (NBTBase tag : tags) {
            tag.write(out);
        }
    }

    @Override
    void read(final DataInput in) throws IOException {
        type = in.readByte();
        final int n = in.readInt();
        tags.clear();
        for (int i = 0; i < n; i++) {
            final NBTBase tag = create(type);
            tag.read(in);
            tags.add(tag);
        }
    }

    @Override
    public NBTBase func_74737_b() {
        final NBTTagList copy = new NBTTagList();
        copy.type = type;
        tags.forEach(t -> copy.tags.add(t.func_74737_b()));
        return copy;
    }

    /** Appends the tag; a tag of another type than the list's is rejected. */
    public void func_74742_a(final NBTBase tag) {
        if (tags.isEmpty()) {
            type = tag.func_74732_a();
        } else if (type != tag.func_74732_a()) {
            // A tag of another type throws here, unlike Minecraft, which prints a warning and
            // leaves the list unchanged.
            throw new IllegalArgumentException("NBTTagList of type " + type + " cannot take a tag of type " + tag.func_74732_a());
        }
        tags.add(tag);
    }

    public int func_74745_c() {
        return tags.size();
    }

    public int func_150303_d() {
        return type;
    }

    public NBTTagCompound func_150305_b(final int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof NBTTagCompound c ? c : new NBTTagCompound();
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof NBTTagList l && l.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
