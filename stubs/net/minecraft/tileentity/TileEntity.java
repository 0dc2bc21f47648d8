// Stand-in for Minecraft's net.minecraft.tileentity.TileEntity: block data at a position, saved by name.
package net.minecraft.tileentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

/** A tile entity: world, position, lifecycle (validate/invalidate), NBT save by registered name, ticking. */
public class TileEntity {

    private static final Map<String, Class<? extends TileEntity>> BY_NAME = new HashMap<>();
    private static final Map<Class<? extends TileEntity>, String> NAMES = new HashMap<>();

    static {
        func_145826_a(TileEntityChest.class, "Chest");
    }

    protected World field_145850_b;
    public int field_145851_c;
    public int field_145848_d;
    public int field_145849_e;
    protected boolean field_145846_f;

    /** Registers a tile class under the name saved as its "id". */
    public static void func_145826_a(final Class<? extends TileEntity> type, final String name) {
        BY_NAME.put(name, type);
        NAMES.put(type, name);
    }

    /** Creates the tile named by the tag's "id" and loads it; null if unknown. */
    public static TileEntity func_145827_c(final NBTTagCompound tag) {
        final Class<? extends TileEntity> type = BY_NAME.get(tag.func_74779_i("id"));
        if (type == null) {
            return null;
        }
        try {
            final TileEntity te = type.getDeclaredConstructor().newInstance();
            te.func_145839_a(tag);
            return te;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create tile entity " + type.getName(), e);
        }
    }

    public World func_145831_w() {
        return field_145850_b;
    }

    public void func_145834_a(final World world) {
        field_145850_b = world;
    }

    public void func_145839_a(final NBTTagCompound tag) {
        field_145851_c = tag.func_74762_e("x");
        field_145848_d = tag.func_74762_e("y");
        field_145849_e = tag.func_74762_e("z");
    }

    public void func_145841_b(final NBTTagCompound tag) {
        final String name = NAMES.get(getClass());
        if (name == null) {
            throw new RuntimeException("No name registered for tile class " + getClass().getName());
        }
        tag.func_74778_a("id", name);
        tag.func_74768_a("x", field_145851_c);
        tag.func_74768_a("y", field_145848_d);
        tag.func_74768_a("z", field_145849_e);
    }

    /** Called every server tick while in a world, if {@link #canUpdate()}. */
    public void func_145845_h() {
    }

    public boolean canUpdate() {
        return true;
    }

    public boolean func_145837_r() {
        return field_145846_f;
    }

    public void func_145843_s() {
        field_145846_f = true;
    }

    public void func_145829_t() {
        field_145846_f = false;
    }

    /** Marks the tile changed; the stand-in world saves every tile when the server stops, so nothing is flagged. */
    public void func_70296_d() {
    }
}
