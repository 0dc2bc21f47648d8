// Stand-in for Forge's net.minecraftforge.client.MinecraftForgeClient: custom item renderers by item.
package net.minecraftforge.client;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.item.Item;

/** The custom item renderers. */
public class MinecraftForgeClient {

    private static final Map<Item, IItemRenderer> RENDERERS = new IdentityHashMap<>();

    public static void registerItemRenderer(final Item item, final IItemRenderer renderer) {
        RENDERERS.put(item, renderer);
    }
}
