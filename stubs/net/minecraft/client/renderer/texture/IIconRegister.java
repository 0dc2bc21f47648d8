// Stand-in for Minecraft's net.minecraft.client.renderer.texture.IIconRegister: registers texture icons by name.
package net.minecraft.client.renderer.texture;

import net.minecraft.util.IIcon;

/** Hands out an icon for a texture name. */
public interface IIconRegister {

    IIcon func_94245_a(String name);
}
