// Stand-in for Minecraft's net.minecraft.client.renderer.RenderBlocks: the block renderer, used as a parameter type.
package net.minecraft.client.renderer;

/** The block renderer; only its type is used. */
public class RenderBlocks {
}
