// Stand-in for Forge's net.minecraftforge.client.MinecraftForgeClient: custom item renderers by item.
package net.minecraftforge.client;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** The custom item renderers. */
public class MinecraftForgeClient {

    private static final Map<Item, IItemRenderer> RENDERERS = new IdentityHashMap<>();

    public static void registerItemRenderer(final Item item, final IItemRenderer renderer) {
        RENDERERS.put(item, renderer);
    }

    public static IItemRenderer getItemRenderer(final ItemStack stack) {
        return RENDERERS.get(stack.func_77973_b());
    }
}
