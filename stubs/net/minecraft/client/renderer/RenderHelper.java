// Stand-in for Minecraft's net.minecraft.client.renderer.RenderHelper: GL lighting switches (no-ops headless).
package net.minecraft.client.renderer;

/** GL lighting switches; headless, they do nothing. */
public class RenderHelper {

    public static void func_74520_c() {
    }

    public static void func_74518_a() {
    }
}
