// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: binds textures (nothing here).
package net.minecraft.client.renderer.texture;

/** The texture manager; headless, so it holds nothing. */
public class TextureManager {
}
