// Stand-in for Minecraft's net.minecraft.client.renderer.Tessellator: vertex batching (draws nothing headless).
package net.minecraft.client.renderer;

/** Vertex batching; headless, draws nothing. */
public class Tessellator {

    public static final Tessellator field_78398_a = new Tessellator();

    public void func_78371_b(final int mode) {
    }

    public void func_78384_a(final int color, final int alpha) {
    }

    public void func_78377_a(final double x, final double y, final double z) {
    }

    public int func_78381_a() {
        return 0;
    }
}
