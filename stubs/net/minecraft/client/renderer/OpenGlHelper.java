// Stand-in for Minecraft's net.minecraft.client.renderer.OpenGlHelper: GL blend setup (no-op headless).
package net.minecraft.client.renderer;

/** GL helpers; headless, they do nothing. */
public class OpenGlHelper {

    public static void func_148821_a(final int srcRgb, final int dstRgb, final int srcAlpha, final int dstAlpha) {
    }
}
