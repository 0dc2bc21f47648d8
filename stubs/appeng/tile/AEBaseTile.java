// Stand-in for AE2's appeng.tile.AEBaseTile: base of AE2's tiles, saving through @TileEvent methods.
package appeng.tile;

import appeng.tile.events.TileEventType;
import appeng.tile.inventory.IAEAppEngInventory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;

/**
 * An AE2 tile: world NBT is written and read by every {@link TileEvent} method of the tile's class hierarchy
 * for {@code WORLD_NBT_WRITE} / {@code WORLD_NBT_READ}, superclass handlers first.
 */
public class AEBaseTile extends TileEntity implements IAEAppEngInventory {

    @Override
    public void func_145841_b(final NBTTagCompound data) {
        super.func_145841_b(data);
        fire(TileEventType.WORLD_NBT_WRITE, data);
    }

    @Override
    public void func_145839_a(final NBTTagCompound data) {
        super.func_145839_a(data);
        fire(TileEventType.WORLD_NBT_READ, data);
    }

    private void fire(final TileEventType type, final NBTTagCompound data) {
        final List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = getClass(); c != TileEntity.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        try {
            for (Class<?> c : chain) {
                for (Method m : c.getDeclaredMethods()) {
                    final TileEvent ev = m.getAnnotation(TileEvent.class);
                    if (ev != null && ev.value() == type) {
                        m.setAccessible(true);
                        m.invoke(this, data);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("tile event " + type + " of " + getClass().getName(), e);
        }
    }

    /** The item that stands for this tile (its block). */
    protected ItemStack getItemFromTile(final Object obj) {
        return new ItemStack(field_145850_b.func_147439_a(field_145851_c, field_145848_d, field_145849_e));
    }

    @Override
    public void saveChanges() {
        func_70296_d();
    }
}
