// Stand-in for Forge's net.minecraftforge.client.IItemRenderer: a custom item renderer.
package net.minecraftforge.client;

/** Draws an item its own way; headless, only registration matters. */
public interface IItemRenderer {
}
