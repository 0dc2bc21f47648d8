// Stand-in for Minecraft's net.minecraft.nbt.NBTTagCompound: named tags by key.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/** A compound tag: a map from names to tags. */
public class NBTTagCompound extends NBTBase {

    /**
     * Keys keep their insertion order here, so write and toString follow it; Minecraft's compound
     * keeps its tags in a HashMap, with no set order.
     */
    private final Map<String, NBTBase> tags = new LinkedHashMap<>();

    @Override
    public byte func_74732_a() {
        return 10;
    }

    @Override
    void write(final DataOutput out) throws IOException {
        for (Map.Entry<String, NBTBase> e : tags.entrySet()) {
            out.writeByte(e.getValue().func_74732_a());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override
    void read(final DataInput in) throws IOException {
        tags.clear();
        for (byte id; (id = in.readByte()) != 0;) {
            final String key = in.readUTF();
            final NBTBase tag = create(id);
            tag.read(in);
            tags.put(key, tag);
        }
    }

    @Override
    public NBTBase func_74737_b() {
        final NBTTagCompound copy = new NBTTagCompound();
        tags.forEach((k, v) -> copy.tags.put(k, v.func_74737_b()));
        return copy;
    }

    public void func_74782_a(final String key, final NBTBase tag) {
        tags.put(key, tag);
    }

    public boolean func_74764_b(final String key) {
        return tags.containsKey(key);
    }

    public NBTTagCompound func_74775_l(final String key) {
        return tags.get(key) instanceof NBTTagCompound c ? c : new NBTTagCompound();
    }

    public NBTTagList func_150295_c(final String key, final int type) {
        if (tags.get(key) instanceof NBTTagList l && (l.func_74745_c() == 0 || l.func_150303_d() == type)) {
            return l;
        }
        return new NBTTagList();
    }

    private void put(final String key, final int id, final Object value) {
        tags.put(key, new Value((byte) id, value));
    }

    private Number num(final String key) {
        return tags.get(key) instanceof Value v && v.value instanceof Number n ? n : 0;
    }

    public void func_74757_a(final String key, final boolean value) {
        put(key, 1, (byte) (value ? 1 : 0));
    }

    public boolean func_74767_n(final String key) {
        return num(key).byteValue() != 0;
    }

    public void func_74774_a(final String key, final byte value) {
        put(key, 1, value);
    }

    public byte func_74771_c(final String key) {
        return num(key).byteValue();
    }

    public void func_74777_a(final String key, final short value) {
        put(key, 2, value);
    }

    public short func_74765_d(final String key) {
        return num(key).shortValue();
    }

    public void func_74768_a(final String key, final int value) {
        put(key, 3, value);
    }

    public int func_74762_e(final String key) {
        return num(key).intValue();
    }

    public void func_74772_a(final String key, final long value) {
        put(key, 4, value);
    }

    public long func_74763_f(final String key) {
        return num(key).longValue();
    }

    public void func_74778_a(final String key, final String value) {
        put(key, 8, value);
    }

    public String func_74779_i(final String key) {
        return tags.get(key) instanceof Value v && v.value instanceof String s ? s : "";
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof NBTTagCompound c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        final StringJoiner s = new StringJoiner(",", "{", "}");
        tags.forEach((k, v) -> s.add(k + ":" + v));
        return s.toString();
    }
}
