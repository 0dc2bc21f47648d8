// Stand-in for Minecraft's net.minecraft.client.renderer.entity.RenderItem: draws item icons (nothing headless).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.item.ItemStack;

/** Item drawing; headless, draws nothing. */
public class RenderItem {

    public void func_82406_b(final FontRenderer font, final TextureManager textures, final ItemStack stack, final int x, final int y) {
    }
}
