// Stand-in for Minecraft's net.minecraft.inventory.Container: a GUI container, the owner of a crafting grid.
package net.minecraft.inventory;

/** A GUI container; only its type is used. */
public class Container {
}
