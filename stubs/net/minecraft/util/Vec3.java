// Stand-in for Minecraft's net.minecraft.util.Vec3: a hit position, used as a parameter type.
package net.minecraft.util;

/** A 3D vector; only its type is used. */
public class Vec3 {
}
