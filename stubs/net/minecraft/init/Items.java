// Stand-in for Minecraft's net.minecraft.init.Items: the vanilla items, registered as "minecraft:<name>".
package net.minecraft.init;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.item.Item;

/** The vanilla items the mod uses. */
public class Items {

    /**
     * Registers each listed vanilla item when the class loads, with a max stack of 64 unless one
     * is given.
     */
    public static final Item field_151044_h = item("coal");
    public static final Item field_151055_y = item("stick");
    public static final Item field_151145_ak = item("flint");
    public static final Item field_151133_ar = item("bucket", 16);
    public static final Item field_151123_aH = item("slime_ball");
    public static final Item field_151064_bs = item("magma_cream");
    public static final Item field_151079_bi = item("ender_pearl", 16);
    public static final Item field_151130_bT = item("netherbrick");
    public static final Item field_151114_aO = item("glowstone_dust");
    public static final Item field_151118_aC = item("brick");
    public static final Item field_151119_aD = item("clay_ball");
    public static final Item field_151069_bo = item("glass_bottle");

    private static Item item(final String name) {
        return item(name, 64);
    }

    private static Item item(final String name, final int maxStack) {
        final Item item = new Item().func_77655_b(name).func_77625_d(maxStack);
        // Ids follow load order here, unlike vanilla's fixed ids.
        GameRegistry.registerItem(item, name);
        return item;
    }
}
