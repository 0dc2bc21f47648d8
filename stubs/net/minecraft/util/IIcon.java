// Stand-in for Minecraft's net.minecraft.util.IIcon: a texture icon handle.
package net.minecraft.util;

/** An icon; the stand-ins draw nothing, so it only carries identity. */
public interface IIcon {
}
