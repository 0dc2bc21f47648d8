// Stand-in for Forge's net.minecraftforge.client.MinecraftForgeClient: custom item renderers by item.
package net.minecraftforge.client;

import net.minecraft.item.Item;

/** Custom item renderers; nothing is drawn here, so a registration has nothing to do. */
public class MinecraftForgeClient {

    public static void registerItemRenderer(final Item item, final IItemRenderer renderer) {
    }
}
